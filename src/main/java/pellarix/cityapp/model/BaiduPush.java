package pellarix.cityapp.model;

import android.content.Context;

import com.baidu.android.pushservice.PushManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the push service and drops a city's tag (pushes are sent by city tag, en_name).
 */
public class BaiduPush {

	private static final String API_KEY = "YOUR_API_KEY";

	public static void startPush(Context context) {
		PushManager.startWork(context, PushManager.LOGIN_TYPE_API_KEY, API_KEY);
	}

	/**
	 * Removes only this tag; a city's pushes are addressed to it by en_name.
	 */
	public static void deleteTag(Context context, String tag) {
		List<String> tags = new ArrayList<String>();
		tags.add(tag);
		PushManager.delTags(context, tags);
	}
}
