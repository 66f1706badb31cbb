// Stand-in for the social-sharing library's SNSActivity, the Activity the app's screens extend
// (through pellarix.cityapp.BaseActivity). Sina/Tencent Weibo and WeChat are not rebuilt: binding
// keeps a local session (SNSManager) until logout, a session has no friends to list, a post "sent"
// with a session is only logged, WeChat shares go to the system share chooser and SMS to the SMS
// composer. The account in use is the intent's "sns_tag" extra.
package com.forgotten.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.gonglve.nn.R;

import java.util.ArrayList;
import java.util.List;

public class SNSActivity extends Activity {
	private static final String TAG = "SNSActivity";

	public static class Friend {
		public String name;
	}

	public interface onSendMessageListener {
		void onSendOk();

		void onSendError(String error);
	}

	public interface onGetFriendsListener {
		void onGetFriendsError(String error);

		void onGetFriendsList(List<Friend> friends);
	}

	protected SNSManager mSNSManager = new SNSManager(this);
	protected onSendMessageListener mSendMessageListener;
	protected onGetFriendsListener mGetFriendsListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** The account of this screen, from the intent's "sns_tag". */
	private String snsTag() {
		return getIntent().getStringExtra("sns_tag");
	}

	/** Nothing to set up: the session of the account is read when it is asked for. */
	public void initWebo() {
		Log.d(TAG, "initWebo " + snsTag());
	}

	public boolean hasAuth() {
		return mSNSManager.hasSession(snsTag());
	}

	public void authorize() {
		authorize(snsTag());
	}

	/** Binds the account: a local session, kept until logout. */
	public void authorize(String tag) {
		mSNSManager.saveSession(tag);
		Log.d(TAG, "authorized " + tag);
	}

	public void logout(String tag) {
		mSNSManager.clearSession(tag);
		Log.d(TAG, "logged out " + tag);
	}

	/** The session's friends (none), or an error without a session, reported later through mGetFriendsListener. */
	public void getFriends() {
		final String tag = snsTag();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mGetFriendsListener == null) return;
				if (mSNSManager.hasSession(tag)) {
					mGetFriendsListener.onGetFriendsList(new ArrayList<Friend>());
				} else {
					mGetFriendsListener.onGetFriendsError(getString(R.string.sns_auth_needed));
				}
			}
		});
	}

	/**
	 * Accepted (true) when the account has a session: the post is logged and onSendOk follows
	 * through mSendMessageListener. Without a session onSendError follows and false is returned.
	 */
	public boolean sendMessage(String text, String localImagePath, String lat, String lon) {
		final boolean accepted = hasAuth();
		if (accepted) {
			Log.i(TAG, "post to " + snsTag() + ": " + text + (localImagePath == null ? "" : " [" + localImagePath + "]"));
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mSendMessageListener == null) return;
				if (accepted) mSendMessageListener.onSendOk();
				else mSendMessageListener.onSendError(getString(R.string.sns_auth_needed));
			}
		});
		return accepted;
	}

	/** The share chooser (layout sns_dialog); a tap dismisses it and reports the button's tag. */
	public void showSNSDialog(final SNSManager.OnSNSButtonClickListener listener) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.sns_dialog);
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onSNSClick((String) v.getTag());
			}
		};
		int[] buttons = { R.id.sns_sina_button, R.id.sns_tencent_button, R.id.sns_weixin_button,
				R.id.sns_timeline_button, R.id.sns_mail_button, R.id.sns_sms_button };
		for (int id : buttons) {
			dialog.findViewById(id).setOnClickListener(click);
		}
		dialog.findViewById(R.id.sns_cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** WeChat friend share: the text (and a link given as URL, unless the text has it) through the share chooser. */
	public void shareText2WeiXin(String text, String title, String url, String localImagePath, String enCityName) {
		shareText(getString(R.string.sns_weixin_text), text, title, url);
	}

	/** WeChat Moments share: the text (and a link given as URL) through the share chooser. */
	public void shareText2SceneTimeline(String text, String title, String url, String localImagePath, String enCityName) {
		shareText(getString(R.string.sns_timeline_text), text, title, url);
	}

	private void shareText(String chooserTitle, String text, String title, String url) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, title);
		i.putExtra(Intent.EXTRA_TEXT, url != null && url.contains("://") && !String.valueOf(text).contains(url) ? text + " " + url : text);
		startActivity(Intent.createChooser(i, chooserTitle));
	}

	/** The SMS composer with the text. */
	public void sendSMS(String body) {
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		i.putExtra("sms_body", body);
		startActivity(i);
	}

	/** Asks with OK and cancel; OK calls onOk. */
	public void showAlert(String message, DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
