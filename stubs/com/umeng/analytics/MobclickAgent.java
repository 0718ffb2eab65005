// A plain stand-in for the Umeng analytics service (not served): each call is only logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	public static void updateOnlineConfig(Context context) {
		Log.d("MobclickAgent", "updateOnlineConfig");
	}

	public static void onEvent(Context context, String event) {
		Log.d("MobclickAgent", "onEvent " + event);
	}

	public static void onResume(Context context) {
		Log.d("MobclickAgent", "onResume");
	}

	public static void onPause(Context context) {
		Log.d("MobclickAgent", "onPause");
	}
}
