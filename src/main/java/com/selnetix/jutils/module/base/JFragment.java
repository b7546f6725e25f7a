/*
 * Base fragment whose onCreateView returns the layout inflated from its ContentView annotation,
 * with views and listeners bound by ViewUtils. init runs later, in onActivityCreated, once
 * getActivity has a value to store in mContext. Like JActivity, it keeps one static loading dialog
 * of its own, separate from JActivity's, opened by preLoad and closed by postLoad.
 */
package com.selnetix.jutils.module.base;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnetix.jutils.module.ioc.ViewUtils;

public abstract class JFragment extends Fragment {
    
    protected Context mContext;
    protected String mTag;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTag = getClass().getSimpleName();
        mContext = getActivity();
        init();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Returns null when the class has no ContentView annotation, so the fragment then has no
        // view.
        return ViewUtils.inject(this, inflater, container);
    }
    
    /**
     * 加载框一般在请求前开始
     */
    protected void preLoad(Context context) {
        // Dismisses any earlier dialog before the shared field is overwritten.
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
    public void onDestroy() {
        // A loading dialog shown in this fragment's activity is let go with it, so the static field
        // keeps no destroyed activity.
        if (pDialog != null && ((ContextWrapper) pDialog.getContext()).getBaseContext() == getActivity()) {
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
