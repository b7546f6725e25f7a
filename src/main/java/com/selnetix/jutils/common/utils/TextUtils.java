/*
 * Null-or-empty check for any CharSequence; text made only of spaces counts as not empty.
 */
package com.selnetix.jutils.common.utils;

/**
 * 字符串工具类
 */
public class TextUtils {

    /** null或长度为0 */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
