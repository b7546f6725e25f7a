// Stand-in for the Umeng analytics SDK's MobclickAgent: no network, it only times each page
// between onResume and onPause and writes the duration to the log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static final Map<String, Long> sResumed = new HashMap<String, Long>();

	public static void onResume(Context context) {
		sResumed.put(context.getClass().getName(), System.currentTimeMillis());
	}

	public static void onPause(Context context) {
		String page = context.getClass().getName();
		Long start = sResumed.remove(page);
		if (start != null) {
			Log.d(TAG, page + " shown for " + (System.currentTimeMillis() - start) + " ms");
		}
	}
}
