/*
 * Reads the display metrics of a context and hides the soft keyboard for a given view.
 */
package com.selnetix.jutils.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 窗口工具类
 */
public class WindowUtils {

    /** 屏幕尺寸 */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        // Sizes are in pixels; the same object also carries the screen density.
        return context.getResources().getDisplayMetrics();
    }

    /** 隐藏软键盘，view为当前焦点View，可为null */
    public static void hideSoftInput(Context context, View view) {
        // A null view means nothing has focus, so there is no window token to hide the keyboard
        // for.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard whether it was opened by the user or by code.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
