package com.caltevo.haieryl.module.base;

import com.selnetix.jutils.module.base.JActivity;
import com.umeng.message.PushAgent;

public class BaseActivity extends JActivity {

	/**
	 * Runs after the views are injected; subclasses call super.init() first.
	 */
	@Override
	protected void init() {
		// Runs for every subclass, since each must call super.init() first.
		PushAgent.getInstance(this).onAppStart();
	}
}
