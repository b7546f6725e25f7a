/*
 * Shows short toasts, either with a given context or with the context that JApplication holds, so
 * callers without a context at hand can still show one.
 */
package com.selnetix.jutils.common.utils;

import android.content.Context;
import android.widget.Toast;

import com.selnetix.jutils.module.JApplication;

/**
 * Toast工具类
 */
public class JToast {

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** 使用JApplication保存的Context */
    public static void show(String msg) {
        // Depends on JApplication.getApp() having been set before the first call.
        show(JApplication.getApp(), msg);
    }
}
