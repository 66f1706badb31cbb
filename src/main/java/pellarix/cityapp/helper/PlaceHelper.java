/*
 * Stores favourite places per city in a "fav" table, whose rows hold a place id and an English
 * city name, in a database named after this class. Reading a row maps it back to a City.CityPlace
 * through the application's city object. queryAll and queryId fill and return the same place_list,
 * so each call replaces the results of the previous one. delete calls queryId first to check that
 * a matching row exists. The constructor opens the database right away.
 */
package pellarix.cityapp.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import pellarix.cityapp.MyApplication;
import pellarix.cityapp.model.City;

public class PlaceHelper extends BaseHelper {

    private static final String DATABASE_NAME = PlaceHelper.class.getSimpleName();
    private static final int DATABASE_VERSION = 1;
    /**
     * Reused by every query, so a list a caller got earlier changes when any later query runs,
     * including the one inside delete.
     */
    public final List<Object> place_list = new ArrayList<>();
    public static final String TABLE_FAV = "fav";
    MyApplication myApplication;

    public PlaceHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The cast needs the app's Application class to be MyApplication.
        myApplication = (MyApplication) context.getApplicationContext();
        init();

    }

    @Override
    public City.CityPlace cusor2Object(Cursor cursor) {
        City.CityPlace cityPlace = null;
        if (cursor != null) {
            // column 0 is _id, column 1 is place_id
            int idx = 0;
            String placeId = cursor.getString(++idx);

            // Only the id column is read; the place itself comes from the application's city
            // object, not from the row.
            cityPlace = myApplication.city.getPlace(placeId);
        }

        return cityPlace;
    }

    public void delete(String id, String en_city_name) {

        // This check also overwrites place_list as a side effect.
        List<Object> list = queryId(id, en_city_name);

        if (list.size() > 0) {
            String[] whereArgs = new String[]{id, en_city_name};
            // Removes every row that matches the pair, so duplicates inserted earlier all go.
            delete(TABLE_FAV, FavColumns.COLUMNS_PLACE_ID + " = ? and " + FavColumns.COLUMNS_CITY + " = ?", whereArgs);
        }
    }

    /**
     * Nothing checks for an existing pair, so inserting the same place twice gives two rows;
     * insertOrThrow throws on a failed insert.
     */
    public void insert(String place_id, String en_city_name) {
        ContentValues cv = new ContentValues();

        cv.put(FavColumns.COLUMNS_PLACE_ID, place_id);

        cv.put(FavColumns.COLUMNS_CITY, en_city_name);
        intsert(TABLE_FAV, cv);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {


        // Runs only when the database file is first created, through init() in the constructor.
        String PLACES_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_FAV + "(" + FavColumns.COLUMNS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"

                + FavColumns.COLUMNS_PLACE_ID + " TEXT ,"

                + FavColumns.COLUMNS_CITY + " TEXT" + ") ";

        db.execSQL(PLACES_TABLE_CREATE);

    }


    public List<Object> queryAll(String en_city_name) {
        place_list.clear();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_FAV + " where " + FavColumns.COLUMNS_CITY + " = ?";
        // String.valueOf turns a null city name into the text "null", which is then bound as the
        // parameter.
        query(selectQuery, new String[]{String.valueOf(en_city_name)}, place_list);
        return place_list;
    }

    public List<Object> queryId(String id, String en_city_name) {

        place_list.clear();
        // Sorting by _id descending puts the newest matching row first.
        String selectQuery = "SELECT  * FROM " + TABLE_FAV + " WHERE " + FavColumns.COLUMNS_CITY + " = ? and " + FavColumns.COLUMNS_PLACE_ID + " = ?" + " ORDER BY " + FavColumns.COLUMNS_ID + " DESC ";
        query(selectQuery, new String[]{String.valueOf(en_city_name), String.valueOf(id)}, place_list);
        return place_list;
    }

    /**
     * Inherits COLUMNS_ID, so the key column is "_id".
     */
    public class FavColumns extends BaseColumns {

        public static final String COLUMNS_PLACE_ID = "place_id";

        public static final String COLUMNS_CITY = "city";
    }


}
