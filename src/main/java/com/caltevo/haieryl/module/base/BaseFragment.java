/*
 * Injects the fragment's layout through ViewUtils. Once the activity exists, it records the class
 * name as mTag and the activity as mContext, runs the subclass hook init, and reports app start to
 * the push agent. Subclasses bracket loading with preLoad and postLoad, which share one static
 * progress dialog across every fragment.
 */
package com.caltevo.haieryl.module.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnetix.jutils.module.ioc.ViewUtils;
import com.umeng.message.PushAgent;

public class BaseFragment extends Fragment {

	private static ProgressDialog pDialog;
	protected String mTag;
	protected Context mContext;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mTag = getClass().getSimpleName();
		mContext = getActivity();
		init();
		
		PushAgent.getInstance(getActivity()).onAppStart();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return ViewUtils.inject(this, inflater, container);
	}

	/**
	 * Any dialog still showing is dismissed first, so repeated calls leave only one visible. The
	 * new dialog is indeterminate and the user can cancel it.
	 */
	protected void preLoad(Context context) {
		postLoad();
		pDialog = ProgressDialog.show(context, null, "正在加载,请稍等...", false,
				true);
	}

	protected void postLoad() {
		if (pDialog != null) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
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

	protected void init() {
	}
}
