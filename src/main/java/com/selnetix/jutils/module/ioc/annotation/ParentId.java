/*
 * Field-level annotation, retained at runtime, holding one id for a field's parent layout.
 */
package com.selnetix.jutils.module.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 父布局id注解
 */

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParentId {
    int id();
}
