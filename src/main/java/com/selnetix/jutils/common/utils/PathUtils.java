/*
 * Returns the path of a typed folder in the app's external files area and creates the folder on
 * first use.
 */
package com.selnetix.jutils.common.utils;

import android.content.Context;

import java.io.File;

/**
 * 路径工具类
 */
public class PathUtils {

    /** 应用外部存储中type类型的文件夹路径，不存在则创建 */
    public static String getExternalFilesPath(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        // mkdirs also creates any missing parent folders.
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
