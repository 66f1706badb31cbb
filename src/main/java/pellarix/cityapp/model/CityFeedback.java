/*
 * Sends user feedback to the "feedback" endpoint along with the device's Android ID. It returns
 * true when the post gives back any non-null response.
 */
package pellarix.cityapp.model;

import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import pellarix.cityapp.MyApplication;

public class CityFeedback extends CityModel{
	
	private static final String METHOD ="feedback";
	private String uuid;
	
	public CityFeedback(MyApplication application) {
		super(application, METHOD);
		// The Android ID is read once, at construction, and reused for every feedback call.
		uuid = Settings.Secure.getString(application.getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public boolean feedback(String content,String contact){
		Map<String,Object> params=new HashMap<String,Object>();
		params.put("content", content);
		params.put("contact", contact);
		params.put("device", uuid);
		params.put("ip", "0.0.0.0");
		// Success is judged only by a non-null response, not by its content.
		return post(params)!=null;
	}

}
