// Stand-in for the notice-dialog SDK's DialogHelper, which shows a start-up announcement fetched
// for the app key. The notice service is not rebuilt: there is never a notice to show, so show
// opens no dialog (and cannot outlive a finishing activity).
package app.shell;

import android.content.Context;
import android.util.Log;

public class DialogHelper {
	private static final String TAG = "DialogHelper";
	private static DialogHelper instance;

	private DialogHelper() {
	}

	public static synchronized DialogHelper getInstance(Context context, String appKey, String channel, int type) {
		if (instance == null) {
			instance = new DialogHelper();
		}
		return instance;
	}

	public void show(Context context) {
		Log.d(TAG, "no notice to show");
	}
}
