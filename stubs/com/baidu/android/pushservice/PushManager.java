// Stand-in for Baidu Push's PushManager. The push service is not rebuilt: it takes the start and
// tag calls, keeps the tags in memory and logs them, and delivers nothing by itself.
package com.baidu.android.pushservice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PushManager {
	private static final String TAG = "PushManager";
	public static final int LOGIN_TYPE_API_KEY = 0;

	private static final Set<String> tags = new LinkedHashSet<String>();

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.d(TAG, "start work, login type " + loginType);
	}

	public static synchronized void setTags(Context context, List<String> newTags) {
		tags.addAll(newTags);
		Log.d(TAG, "tags " + tags);
	}

	public static synchronized void delTags(Context context, List<String> oldTags) {
		tags.removeAll(oldTags);
		Log.d(TAG, "tags " + tags);
	}

	public static void activityStarted(Activity activity) {
		Log.d(TAG, "activity started " + activity.getClass().getSimpleName());
	}

	public static void activityStoped(Activity activity) {
		Log.d(TAG, "activity stopped " + activity.getClass().getSimpleName());
	}
}
