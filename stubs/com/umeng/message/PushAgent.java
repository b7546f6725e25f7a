// Stand-in for the Umeng push SDK's PushAgent: no network and no push service here. It keeps
// the enabled flag and the registration state locally; enable() marks it enabled but it never
// becomes registered, so the callback is not called and the registration id stays "".
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
	private static final String TAG = "PushAgent";
	private static PushAgent sInstance;

	private final Context mContext;
	private boolean mEnabled;
	private String mRegistrationId = "";

	private PushAgent(Context context) {
		mContext = context.getApplicationContext();
	}

	// One agent per application (a new application, as in each test run, starts afresh).
	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
			sInstance = new PushAgent(context);
		}
		return sInstance;
	}

	public void onAppStart() {
		Log.d(TAG, "app start: " + mContext.getPackageName() + ", enabled " + mEnabled);
	}

	// The callback would hear of a registration, which never comes without the push service.
	public void enable(IUmengRegisterCallback callback) {
		mEnabled = true;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public boolean isRegistered() {
		return mRegistrationId.length() > 0;
	}

	public String getRegistrationId() {
		return mRegistrationId;
	}
}
