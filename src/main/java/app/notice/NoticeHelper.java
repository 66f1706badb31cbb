/*
 * Gets a DialogHelper instance for the given context and shows it immediately.
 */
package app.notice;

import android.content.Context;

import app.shell.DialogHelper;

public class NoticeHelper {
    public static void showNotice(Context context) {
        DialogHelper.getInstance(context,"YOUR_APP_KEY","0",1).show(context);
    }
}
