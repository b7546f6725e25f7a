/*
 * Keeps the first Application given to init in a static field for later Context lookups, alongside
 * a public debug flag.
 */
package com.selnetix.jutils.module;

import android.app.Application;

/**
 * 应用
 * 静态保存Application，用于获取Context.
 */
public class JApplication extends Application {
    
    private static Application mApp;
    public static boolean mDebug;
    
    public static void init(Application app) {
        // Later init calls change nothing, including mDebug.
        if (mApp == null) {
            mApp = app;
            mDebug = false;
        }
    }
    
    public static Application getApp() {
        return mApp;
    }
    
    public static void setDebug(boolean debug) {
        mDebug = debug;
    }
}
