package pellarix.cityapp.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pellarix.cityapp.activity.LogoActivity;

/**
 * Turns the push service's notification click into a start of the app with the notice's title,
 * content and URL.
 */
public class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, LogoActivity.class);
		// A receiver's context is not an activity, so Android requires FLAG_ACTIVITY_NEW_TASK to
		// start one from it; without the flag, startActivity throws.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("notification_title", intent.getStringExtra("notification_title"));
		i.putExtra("notification_content", intent.getStringExtra("notification_content"));
		i.putExtra("URL", intent.getStringExtra("URL"));
		context.startActivity(i);
	}
}
