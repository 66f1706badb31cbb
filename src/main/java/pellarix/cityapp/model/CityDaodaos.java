/*
 * Caches city_daodao entries in the same per-city SQLite file used for ads, which must already
 * exist. updatedaodao fetches the "daodao" JSON array and writes each entry, inserting it or
 * updating the row with the same id. initDaodao then reloads the whole table into city_daodao,
 * keyed by id. The map reflects the database only after initDaodao has run.
 */
package pellarix.cityapp.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellarix.cityapp.MyApplication;

public class CityDaodaos extends CityModel {
	
	private static final String METHOD = "daodao";
	/**
	 * Keyed by id, so each id holds one entry, the last row read for it.
	 */
	public final Map<Integer, Citydaodao> city_daodao = new HashMap<Integer, Citydaodao>();

	private MyApplication my_application;
	private String en_city_name;

	public CityDaodaos(MyApplication application) {
		super(application, METHOD);
		my_application = application;
		en_city_name = my_application.addcolumn.getString("en_name", "");
	}

	public void updatedaodao() {		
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
					value.put("name", jsonObject.optString("name"));
					value.put("overall_rating",
							jsonObject.optDouble("overall_rating"));
					value.put("review_num", jsonObject.optInt("review_num"));
					value.put("ranking", jsonObject.optInt("ranking"));
					// The JSON key loc_type is stored in the column named type.
					value.put("type", jsonObject.optString("loc_type"));
					value.put("city", jsonObject.optString("city"));					
					try {
						// When insertion fails, for example on an existing id, the same values
						// overwrite that row instead.
						db.insertOrThrow("city_daodao", null, value);
					} catch (Exception e) {				
				        db.update("city_daodao", value, "id = '"+jsonObject.optInt("id") + "'", null);
					}					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			db.close();
		}
	}
	
	public void initDaodao(){
		File dbFile = new File(my_application.getFilesDir()
				.getAbsolutePath() + File.separator + "pellarix"+File.separator+en_city_name, en_city_name+".db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				dbFile.getAbsolutePath(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		String sql = "select * from city_daodao";
		Cursor c = db.rawQuery(sql, null);
		// The map is cleared before reading, so entries no longer in the table disappear.
		city_daodao.clear();
		if (c == null)
			throw new IllegalArgumentException("c == null");

		// moveToFirst guards the do-while loop, so an empty table adds nothing.
		if (c.moveToFirst()) {
			do {
				int id = c.getInt(c.getColumnIndex("id"));	
				String name = c.getString(c.getColumnIndex("name"));
				double overall_rating = c.getDouble(c.getColumnIndex("overall_rating"));
				int review_num = c.getInt(c.getColumnIndex("review_num"));
				int ranking = c.getInt(c.getColumnIndex("ranking"));
				String type = c.getString(c.getColumnIndex("type"));
				String city = c.getString(c.getColumnIndex("city"));
				city_daodao.put(id, new Citydaodao(id,name,overall_rating,review_num,ranking,type,city));
			} while (c.moveToNext());
		}
		c.close();
		db.close();
	}

	public class Citydaodao {
		public int id;
		public String name, type, city;
		public int review_num, ranking;
		public double overall_rating;

		public Citydaodao() {
		}

		public Citydaodao(int id, String name, double overall_rating,
				int review_num, int ranking, String type, String city) {
			this.id = id;
			this.name = name;
			this.overall_rating = overall_rating;
			this.review_num = review_num;
			this.ranking = ranking;
			this.type = type;
			this.city = city;
		}
	}
}
