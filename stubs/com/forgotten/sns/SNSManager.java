// Stand-in for the social-sharing library's SNSManager. Sina Weibo, Tencent Weibo and WeChat are
// sign-in and sharing services that are not rebuilt: an account is "bound" by a local session kept
// in SharedPreferences until logout; nothing signs in anywhere.
package com.forgotten.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SNSManager {
	private static final String TAG = "SNSManager";
	/** Preferences file of the sessions: "<tag>_session" (time bound) and "<tag>_friends". */
	static final String PREFS = "sns_sessions";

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

	/** The session's friends, one name a line under "<tag>_friends"; empty when none are kept. */
	List<SNSActivity.Friend> friends(String tag) {
		List<SNSActivity.Friend> friends = new ArrayList<SNSActivity.Friend>();
		String names = prefs().getString(tag + "_friends", "");
		for (String name : names.split("\n")) {
			if (!TextUtils.isEmpty(name)) {
				SNSActivity.Friend friend = new SNSActivity.Friend();
				friend.name = name;
				friends.add(friend);
			}
		}
		return friends;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
