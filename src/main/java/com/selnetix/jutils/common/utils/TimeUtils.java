/*
 * Formats dates to text and parses text to dates with a pattern given on each call.
 */
package com.selnetix.jutils.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具类
 */
public class TimeUtils {

    /** 按pattern格式化时间，如"yyyy-MM-dd" */
    public static String format(Date date, String pattern) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /** 按pattern解析时间，格式不符时返回null */
    public static Date parseDate(String date, String pattern) {
        try {
            // A failed parse prints its trace and gives null, so callers must check the result.
            return new SimpleDateFormat(pattern).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
