package com.selnetix.jutils.common.utils;

import android.util.Log;

import com.selnetix.jutils.module.j;

/**
 * Android日志工具类
 */
public class JLog {
    private static String tag = j.getApp().getPackageName();

    public static void e(String msg) {
        if (j.mDebug) Log.e(tag, msg);
    }

    public static void i(String msg) {
        if (j.mDebug) Log.i(tag, msg);
    }

    public static void d(String msg) {
        if (j.mDebug) Log.d(tag, msg);
    }

    public static void v(String msg) {
        if (j.mDebug) Log.v(tag, msg);
    }

    public static void w(String msg) {
        if (j.mDebug) Log.w(tag, msg);
    }
}
