// Stand-in for Baidu Mobstat's StatService (usage statistics). The statistics service is not
// rebuilt: every call is written to the log and goes nowhere else.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	private static final String TAG = "StatService";

	public static void setSessionTimeOut(int seconds) {
		Log.d(TAG, "session time-out " + seconds + " s");
	}

	public static void setLogSenderDelayed(int seconds) {
		Log.d(TAG, "log sender delayed " + seconds + " s");
	}

	public static void onResume(Context context) {
		Log.d(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "pause " + context.getClass().getSimpleName());
	}

	public static void onPageStart(Context context, String pageName) {
		Log.d(TAG, "page start " + pageName);
	}

	public static void onPageEnd(Context context, String pageName) {
		Log.d(TAG, "page end " + pageName);
	}

	public static void onEvent(Context context, String eventId, String label, int acc) {
		Log.d(TAG, "event " + eventId + " " + label + " x" + acc);
	}
}
