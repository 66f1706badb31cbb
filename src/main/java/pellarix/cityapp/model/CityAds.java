/*
 * Stores city ads in a per-city SQLite file at pellarix/<en_name>/<en_name>.db under the app's
 * files directory. The file is opened without a create flag, so it must already exist. updateads
 * fetches the "ads" JSON array and writes each ad into city_ads. update(id) marks one ad as not
 * shown. initAds loads the newest shown ad into cityads, which the menu reads.
 */
package pellarix.cityapp.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellarix.cityapp.MyApplication;

public class CityAds extends CityModel{
	
	private static final String METHOD = "ads";
	/**
	 * Starts as an empty Cityads. initAds replaces it, with null when no ad row is marked shown.
	 */
	public Cityads cityads = new Cityads();
	private MyApplication my_application;
	private String en_city_name;
	
	public CityAds(MyApplication application) {
		super(application, METHOD);
		my_application = application;
		// The English city name from addcolumn, defaulting to "", names both the folder and the
		// database file.
		en_city_name = my_application.addcolumn.getString("en_name", "");
	}

	public void updateads() {		
		String json = request();
		if (!TextUtils.isEmpty(json)) {
			File dbFile = new File(my_application.getFilesDir()
					.getAbsolutePath() + File.separator + "pellarix"+File.separator+en_city_name, en_city_name+".db");
			SQLiteDatabase db = SQLiteDatabase.openDatabase(
					dbFile.getAbsolutePath(), null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			try {	
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					ContentValues value = new ContentValues();
					value.put("id", jsonObject.optInt("id"));
					value.put("content", jsonObject.optString("content"));
					// The JSON keys "image" and "android_ads_url" are stored as cover_url and
					// content_url.
					value.put("cover_url", jsonObject.optString("image"));
					value.put("content_url", jsonObject.optString("android_ads_url"));
					value.put("start", jsonObject.optString("start"));
					value.put("end", jsonObject.optString("end"));
					value.put("weight", jsonObject.optInt("weight"));
					value.put("asid", jsonObject.optString("asid"));
					// A new ad is inserted with isshow "true". If insertOrThrow fails, for example
					// on an id already present, the row is updated without isshow, so an ad the
					// user closed stays closed.
					try {
						value.put("isshow", "true");
						db.insertOrThrow("city_ads", null, value);
					} catch (Exception e) {
						value.remove("isshow");
				        db.update("city_ads", value, "id = '"+jsonObject.optInt("id") + "'", null);
					}
				}
			} catch (JSONException e) {
				// A JSON error ends the loop, but rows already written are kept and the database
				// is still closed.
				e.printStackTrace();
			}
			db.close();
		}
	}
	
	public void update(int id){
		File dbFile = new File(my_application.getFilesDir()
				.getAbsolutePath() + File.separator + "pellarix"+File.separator+en_city_name, en_city_name+".db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				dbFile.getAbsolutePath(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		ContentValues value = new ContentValues();
		value.put("isshow", "false");
		db.update("city_ads", value, "id = '"+id +"'", null);
		db.close();
	}
	public void initAds(){
		File dbFile = new File(my_application.getFilesDir()
				.getAbsolutePath() + File.separator + "pellarix"+File.separator+en_city_name, en_city_name+".db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				dbFile.getAbsolutePath(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		// Only ads with isshow 'true' are read, ordered by start descending, so the first row has
		// the greatest start string.
		String sql = "select * from city_ads where isshow ='true' order by start desc";
		Cursor c = db.rawQuery(sql, null);
		// cityads is set to null before reading, so with no shown ads it stays null.
		cityads = null;
		if (c == null)
			throw new IllegalArgumentException("c == null");

		if (c.moveToFirst()) {			
			int id = c.getInt(c.getColumnIndex("id"));			
			String cover_url = c.getString(c.getColumnIndex("cover_url"));
			String content_url = c.getString(c.getColumnIndex("content_url"));
			String content = c.getString(c.getColumnIndex("content"));
			cityads = new Cityads(id,cover_url,content_url,content);
		}
		c.close();
		db.close();
	}
	/**
	 * Holds the fields of one ad that the menu footer needs.
	 */
	public class Cityads {
		public int id;
		public String cover_url, content_url, content;

		public Cityads() {
		}

		public Cityads(int id,String cover_url,String content_url,String content) {
			this.id = id;
			this.cover_url = cover_url;
			this.content_url = content_url;
			this.content = content;
		}
	}

}
