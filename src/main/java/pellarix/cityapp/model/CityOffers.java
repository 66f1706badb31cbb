/*
 * Keeps the current city's offers in the city_surprise table of that city's own SQLite file,
 * chosen by the en_name saved in preferences when the object is built. updateOffers merges the
 * JSON that request() returns into the table, initOffers loads the rows into cityOffers, getOffers
 * counts rows, and update marks one row read. Each method opens and closes its own connection.
 */
package pellarix.cityapp.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellarix.cityapp.MyApplication;

/**
 * The city's offers ("surprise"), kept in city_surprise of the city database.
 */
public class CityOffers extends CityModel {

	private static final String METHOD = "offers";
	public final List<CityOffer> cityOffers = new ArrayList<CityOffer>();
	private MyApplication my_application;
	private String en_city_name;

	public CityOffers(MyApplication application) {
		super(application, METHOD);
		my_application = application;
		// The name is read only once here, so a later change of city needs a new CityOffers.
		en_city_name = my_application.addcolumn.getString("en_name", "");
	}

	private SQLiteDatabase openDatabase() {
		File dbFile = new File(my_application.getFilesDir()
				.getAbsolutePath() + File.separator + "pellarix" + File.separator + en_city_name, en_city_name + ".db");
		// Without CREATE_IF_NECESSARY, a missing file makes this throw instead of creating an
		// empty database, so the city package must already be unpacked.
		return SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	/**
	 * Fetches the offer list (a JSON array) and upserts it: new rows are new, an existing row
	 * keeps its is_new.
	 */
	public void updateOffers() {
		String json = request();
		// An empty or failed response leaves the table unchanged.
		if (!TextUtils.isEmpty(json)) {
			SQLiteDatabase db = openDatabase();
			try {
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					ContentValues value = new ContentValues();
					value.put("id", jsonObject.optInt("id"));
					value.put("content", jsonObject.optString("content"));
					value.put("price", jsonObject.optString("price"));
					value.put("deadline", jsonObject.optString("deadline"));
					value.put("image_url", jsonObject.optString("image_url"));
					// A JSON null url is stored as SQL NULL rather than as the text optString
					// would return for it.
					value.put("url", jsonObject.isNull("url") ? null : jsonObject.optString("url"));
					// Booleans are stored as the text true or false, which initOffers compares
					// against.
					value.put("is_booking", String.valueOf(jsonObject.optBoolean("is_booking")));
					value.put("weight", jsonObject.optInt("weight"));
					value.put("created_at", jsonObject.optString("created_at"));
					try {
						// The row is inserted as new first. If the insert throws, the same values
						// update the row with that id without is_new, so an offer already read
						// stays read.
						value.put("is_new", "true");
						db.insertOrThrow("city_surprise", null, value);
					} catch (Exception e) {
						value.remove("is_new");
						db.update("city_surprise", value, "id = ?",
								new String[] { String.valueOf(jsonObject.optInt("id")) });
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			db.close();
		}
	}

	public void initOffers() {
		SQLiteDatabase db = openDatabase();
		// Ascending weight is the order that cityOffers keeps.
		Cursor c = db.rawQuery("select * from city_surprise order by weight", null);
		if (c == null)
			throw new IllegalArgumentException("c == null");
		// Rows are collected in a local list first, so cityOffers changes only after the whole
		// read succeeds.
		List<CityOffer> offers = new ArrayList<CityOffer>();
		if (c.moveToFirst()) {
			do {
				CityOffer offer = new CityOffer();
				offer.id = c.getInt(c.getColumnIndex("id"));
				offer.image = c.getString(c.getColumnIndex("image_url"));
				offer.isnew = c.getString(c.getColumnIndex("is_new"));
				offer.content = c.getString(c.getColumnIndex("content"));
				String price = c.getString(c.getColumnIndex("price"));
				// A NULL price becomes an empty string, while the other text fields can stay null.
				offer.price = price == null ? "" : price;
				offer.url = c.getString(c.getColumnIndex("url"));
				offer.is_booking = "true".equals(c.getString(c.getColumnIndex("is_booking")));
				offers.add(offer);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		cityOffers.clear();
		cityOffers.addAll(offers);
	}

	/**
	 * type 0: the number of offers; type 1: the number of new offers.
	 */
	public int getOffers(int type) {
		SQLiteDatabase db = openDatabase();
		// Only type 1 filters, so any other type counts every row, e.g. type 2 gives the same
		// result as type 0.
		Cursor c = type == 1
				? db.rawQuery("select id from city_surprise where is_new = ?", new String[] { "true" })
				: db.rawQuery("select id from city_surprise", null);
		int count = c.getCount();
		c.close();
		db.close();
		return count;
	}

	/**
	 * Marks one offer read.
	 */
	public void update(int id) {
		SQLiteDatabase db = openDatabase();
		ContentValues value = new ContentValues();
		value.put("is_new", "false");
		// An id with no row changes nothing.
		db.update("city_surprise", value, "id = ?", new String[] { String.valueOf(id) });
		db.close();
	}

	public class CityOffer {
		public int id;
		public String image, isnew, content, price, url;
		public boolean is_booking;
	}
}
