// Stand-in for the Umeng push SDK's UmengRegistrar: answers from the local PushAgent stand-in.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {
	public static boolean isRegistered(Context context) {
		return PushAgent.getInstance(context).isRegistered();
	}

	public static String getRegistrationId(Context context) {
		return PushAgent.getInstance(context).getRegistrationId();
	}
}
