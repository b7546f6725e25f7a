/*
 * Finds views either in an activity or under one view, by numeric id or by the name of an id
 * resource.
 */
package com.selnetix.jutils.module.ioc;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * 查找View，Activity或View二选一
 */
public class ViewFinder {

    private View mView;
    private Activity mActivity;

    public ViewFinder(Activity activity) {
        mActivity = activity;
    }

    /** view可为null，此时查找结果都为null */
    public ViewFinder(View view) {
        mView = view;
    }

    public View findViewById(int id) {
        // When an activity was given it always wins.
        if (mActivity != null) return mActivity.findViewById(id);
        return mView == null ? null : mView.findViewById(id);
    }

    /** 按id名查找，名称在R.id中不存在时返回null */
    public View findViewByName(String name) {
        Context context = mActivity != null ? mActivity : (mView == null ? null : mView.getContext());
        if (context == null) return null;
        // getIdentifier returns 0 when no id of that name exists in the app's package.
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id == 0 ? null : findViewById(id);
    }
}
