// Stand-in for Baidu Push's PushManager. The push service is not rebuilt: it takes the start and
// tag calls and logs them, and delivers nothing by itself.
package com.baidu.android.pushservice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class PushManager {
	private static final String TAG = "PushManager";
	public static final int LOGIN_TYPE_API_KEY = 0;

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.d(TAG, "start work, login type " + loginType);
	}

	public static void delTags(Context context, List<String> tags) {
		Log.d(TAG, "delete tags " + tags);
	}

	public static void activityStarted(Activity activity) {
		Log.d(TAG, "activity started " + activity.getClass().getSimpleName());
	}

	public static void activityStoped(Activity activity) {
		Log.d(TAG, "activity stopped " + activity.getClass().getSimpleName());
	}
}
