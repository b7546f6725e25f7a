/*
 * Meta-annotation for listener annotations: names the listener interface, the public view setter
 * that takes it, and the interface method name given to the handler.
 */
package com.selnetix.jutils.module.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 事件注解
 */

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Event {

    Class<?> listenerType();

    String listenerSetter();

    String methodName();
}
