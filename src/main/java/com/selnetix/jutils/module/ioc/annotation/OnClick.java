/*
 * Marks a method to be called on view clicks; the @Event meta-annotation names the listener type,
 * its setter and the listener method to route.
 */
package com.selnetix.jutils.module.ioc.annotation;

import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * View点击事件
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Event(listenerType = View.OnClickListener.class,
        listenerSetter = "setOnClickListener", methodName = "onClick")
public @interface OnClick {
    /**
     * Ids of every view whose clicks call the marked method.
     */
    int[] id();
}
