/*
 * Holds app-wide constants: preference keys for stored login data, server base URLs built by
 * concatenation, user-facing message strings, and one mutable photo Uri slot.
 */
package com.caltevo.haieryl.config;

import android.net.Uri;

public class AppConfig {

    /**
     *  用户信息存储
     */

    public static final String USER_AUTOLOGIN = "USER_AUTOLOGIN";

    public static final String USER_REMEMBERPASSWORD = "USER_REMEMBERPASSWORD";

    public static final String USER_ACCOUNT = "USER_ACCOUNT";

    public static final String USER_PASSWORD = "USER_PASSWORD";

    public static final String USER = "USER";

    /**
     * 请求服务器地址
     */

    public static final String SERVER = "http://203.0.113.10";

    public static final String PORT = ":80/";

    public static final String PORT_FTP = ":81/";

    /**
     * Host plus port, ending in a slash so endpoint paths can be appended.
     */
    public static final String URL = SERVER + PORT ;

    public static final String URL_FTP = SERVER + PORT_FTP + "image";

    /**
     * Not final and set at run time; it is null until something assigns it.
     */
    public static Uri NEW_PHOTO_URI;

    // 数据
    public static final String data_error = "数据异常";
    public static final String no_more_date = "没有更多数据了";
    public static final String time_out = "请求超时";
    public static final String upload_fail = "上传失败";
    public static final String file_not_exists = "文件不存在";
}
