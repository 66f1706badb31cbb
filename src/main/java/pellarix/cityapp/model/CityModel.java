/*
 * Base for the per-city API endpoints. Each subclass passes a method name, and the constructor
 * builds a fixed URL from the home API URL, the city's English name from addcolumn, and that
 * method. request sends a GET without parameters and post sends the given parameters. Both turn
 * the response entity into a string through the application.
 */
package pellarix.cityapp.model;

import android.util.Log;

import java.util.Map;

import org.apache.http.HttpEntity;

import pellarix.cityapp.MyApplication;

public class CityModel {

	public static final String HOME_URL = "http://cityapps.example";
	private static final String HOME_API_URL = HOME_URL + "/api/";

	private String url;
	public String method;
	public MyApplication application;

	public CityModel(MyApplication application, String method) {
		this.application = application;
		this.method = method; 
		this.url = HOME_API_URL
				+ application.addcolumn.getString("en_name", "")
				+ "/" + method + "/";
	}

	public String post(Map<String, Object> params) {
		HttpEntity httpentity = application.clientPost(this.url, params);
		// The result is whatever parseHttpEntity returns; CityFeedback treats null as failure.
		return application.parseHttpEntity(httpentity);
	}

	public String request() {
		HttpEntity httpentity = application.clientGet(this.url, null);
		Log.d("url", url);
		return application.parseHttpEntity(httpentity);
	}

}
