/*
 * Class-level annotation, kept at runtime, giving the layout resource id that ViewUtils inflates
 * or sets as content view.
 */
package com.selnetix.jutils.module.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 布局文件注解
 */

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ContentView {
    int id();
}
