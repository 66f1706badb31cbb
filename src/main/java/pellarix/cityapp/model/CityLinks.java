/*
 * Fetches the "links_android" endpoint, which holds an object with a "cityapps" array. It rebuilds
 * cityLinks with one CityLink per element. An empty response leaves the list untouched.
 */
package pellarix.cityapp.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellarix.cityapp.MyApplication;

public class CityLinks extends CityModel {

	private static final String METHOD = "links_android"; 

	public final List<CityLink> cityLinks = new ArrayList<CityLink>();

	public CityLinks(MyApplication application) {
		super(application, METHOD); 
	}

	public void updateLinks() {
		String json = request();
		if (!TextUtils.isEmpty(json)) {
			try {
				// The list is cleared only after a non-empty response, and a JSON error keeps the
				// links parsed so far.
				cityLinks.clear();
				JSONObject root = new JSONObject(json);
				JSONArray jsonArray = root.optJSONArray("cityapps");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					cityLinks.add(new CityLink(jsonObject));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public class CityLink {
		public String app, desc, link, name, icon;

		public CityLink() {
		}

		public CityLink(JSONObject jsonObject) {
			this.app = jsonObject.optString("app");
			this.desc = jsonObject.optString("desc");
			this.link = jsonObject.optString("link");
			this.name = jsonObject.optString("name");
			this.icon = HOME_URL + jsonObject.optString("icon");
		}
	}

}
