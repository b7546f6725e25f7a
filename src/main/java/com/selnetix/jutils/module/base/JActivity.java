/*
 * Base activity that binds its annotated layout, views and listeners through ViewUtils, then hands
 * over to the subclass's init. One static loading dialog serves every JActivity: preLoad shows it
 * on a given Context after closing any earlier one, and postLoad closes it.
 */
package com.selnetix.jutils.module.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.selnetix.jutils.module.ioc.ViewUtils;

public abstract class JActivity extends Activity {
    
    protected Context mContext;
    protected String mTag;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        
        mTag = getClass().getSimpleName();
        mContext = this;
        
        // Runs after injection, so subclasses can already use bound view fields here.
        init();
    }
    
    /**
     * 加载框一般在请求前开始
     */
    protected void preLoad(Context context) {
        // Closes an earlier dialog first; overwriting the shared field otherwise would leave that
        // dialog on screen with no handle to dismiss it.
        postLoad();
        pDialog = ProgressDialog.show(context, null,
                "正在加载,请稍等...", false, true);
    }
    /**
     * 加载框一般在请求成功后关闭
     */
    protected void postLoad() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
    
    @Override
    protected void onDestroy() {
        // A loading dialog shown in this activity is let go with it, so the static field keeps no
        // destroyed activity.
        if (pDialog != null && ((ContextWrapper) pDialog.getContext()).getBaseContext() == this) {
            postLoad();
            pDialog = null;
        }
        super.onDestroy();
    }

    /**
     * init数据初始化
     */
    protected abstract void init();
    /** 加载框 */
    private static ProgressDialog pDialog;
}
