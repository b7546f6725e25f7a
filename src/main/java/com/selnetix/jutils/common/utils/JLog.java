/*
 * Static logging helpers that tag each message with the app's package name and write it only while
 * JApplication.mDebug is true.
 */
package com.selnetix.jutils.common.utils;

import android.util.Log;

import com.selnetix.jutils.module.JApplication;

/**
 * Android日志工具类
 */
public class JLog {
    /**
     * Read once when the class loads, so JApplication.getApp() must already return the application
     * before JLog is first used.
     */
    private static String tag = JApplication.getApp().getPackageName();

    public static void e(String msg) {
        if (JApplication.mDebug) Log.e(tag, msg);
    }

    public static void i(String msg) {
        if (JApplication.mDebug) Log.i(tag, msg);
    }

    public static void d(String msg) {
        if (JApplication.mDebug) Log.d(tag, msg);
    }

    public static void v(String msg) {
        if (JApplication.mDebug) Log.v(tag, msg);
    }

    public static void w(String msg) {
        if (JApplication.mDebug) Log.w(tag, msg);
    }
}
