/*
 * Fetches the "contents" JSON array and rebuilds cityContents from it, one CityCotent per element.
 * An empty response leaves the list untouched.
 */
package pellarix.cityapp.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellarix.cityapp.MyApplication;

public class CityContents extends CityModel { 

	private static final String METHOD = "contents";
	private final List<CityCotent> cityContents = new ArrayList<CityCotent>();

	public CityContents(MyApplication application) {
		super(application, METHOD);
	}

	public void updateContents() {
		String json = request();
		if (!TextUtils.isEmpty(json)) {
			try {
				// The list is cleared only once a non-empty response has arrived. A parse error
				// partway through leaves the items read so far.
				cityContents.clear();
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					cityContents.add(new CityCotent(jsonObject));		
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public class CityCotent {
		public String id, name, desc, cover_pic;
		public boolean deleted;
		public int weight;

		public CityCotent() {
		}

		/**
		 * For missing keys, optString gives "", optInt gives 0 and optBoolean gives false.
		 */
		public CityCotent(JSONObject jsonObject) {
			this.id = jsonObject.optString("id");
			this.name = jsonObject.optString("name");
			this.desc = jsonObject.optString("desc");
			this.weight = jsonObject.optInt("weight");
			this.cover_pic = jsonObject.optString("cover_pic");
			this.deleted = jsonObject.optBoolean("deleted");
		}
	}

}
