// Stand-in for the social-sharing library's SNSManager. Sina Weibo, Tencent Weibo and WeChat are
// sign-in and sharing services that are not rebuilt: an account is "bound" by a local session kept
// in SharedPreferences until logout; nothing signs in anywhere.
package com.forgotten.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SNSManager {
	private static final String TAG = "SNSManager";
	/** Preferences file of the sessions: "<tag>_session", the time of binding. */
	private static final String PREFS = "sns_sessions";

	public interface OnSNSButtonClickListener {
		/** tag: sina, tencent, weixin, timeline, mail or sms. */
		void onSNSClick(String tag);
	}

	private final Context context;

	public SNSManager(Context context) {
		this.context = context;
	}

	/** Nothing to set up: the Sina session is read when it is asked for. */
	public void initWeibo() {
		Log.d(TAG, "initWeibo");
	}

	/** Whether the Sina account is bound. */
	public boolean isSessionValid() {
		return hasSession("sina");
	}

	/** Whether the Tencent account is bound. */
	public boolean hasAuth() {
		return hasSession("tencent");
	}

	boolean hasSession(String tag) {
		return prefs().contains(tag + "_session");
	}

	void saveSession(String tag) {
		prefs().edit().putLong(tag + "_session", System.currentTimeMillis()).commit();
	}

	void clearSession(String tag) {
		prefs().edit().remove(tag + "_session").commit();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
