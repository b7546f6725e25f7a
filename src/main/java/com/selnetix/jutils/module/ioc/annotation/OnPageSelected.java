/*
 * Marks a private method so ViewUtils sets a proxy ViewPager.OnPageChangeListener, naming
 * onPageSelected, on every listed view via setOnPageChangeListener.
 */
package com.selnetix.jutils.module.ioc.annotation;

import android.support.v4.view.ViewPager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ViewPager监听事件
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Event(listenerType = ViewPager.OnPageChangeListener.class,
        listenerSetter = "setOnPageChangeListener", methodName = "onPageSelected")
public @interface OnPageSelected {
    /**
     * Read reflectively by the name id; any id without a matching view is skipped.
     */
    int[] id();
}
