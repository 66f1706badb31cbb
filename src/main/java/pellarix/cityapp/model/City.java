/*
 * Loads one city guide from a per-city SQLite database into in-memory maps and lists of places,
 * topics, pictures and meta values, and keeps that database in step with a server. initCity must
 * run first: it sets the city name and image paths and applies a one-time schema migration. It
 * then loads places, topics, topic-place links and pictures in that order, because links and
 * pictures are resolved through id_place and id_topic. getnetwork posts the last sync time,
 * upserts returned pictures, places and topics, then reloads everything. Each method that touches
 * the database opens and closes its own connection to the same file.
 */
package pellarix.cityapp.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.gonglve.nn.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellarix.cityapp.MyApplication;

public class City {
    /**
     * Bit values for a place's fit_time, so combinations are sums: MORNING | AFTERNOON is 3,
     * MORNING | AFTERNOON | EVENING is 7, and ALLDAY (8) stands on its own.
     */
    public static final int MORNING = 1;
    public static final int AFTERNOON = 2;
    public static final int EVENING = 4;
    public static final int ALLDAY = 8;
    private static final String TAG = City.class.getSimpleName();
    public String HOME_URL = "assets://";
    /**
     * Set by initCity and read by the CityTopic and CityPictrue constructors to prefix image file
     * names, so it must be set before any topic or picture is built.
     */
    public String IMAGES_HOME_URL;
    public String zh_city_name;
    public String en_city_name;
    public String cover_head_pic;
    /**
     * Holds the same CityPlace objects as id_place; calcNearestPlaceList reorders it by distance,
     * so its order is not the database order after that call.
     */
    public List<CityPlace> all_place = new ArrayList<City.CityPlace>();
    public Map<String, String> city_meta = new HashMap<String, String>();
    public List<CityTopic> city_topics = new ArrayList<CityTopic>();
    public List<CityTopic> city_guru = new ArrayList<City.CityTopic>();
    /**
     * Orders topics by ascending weight, so a topic of weight 1 is listed before one of weight 5.
     */
    final Comparator<CityTopic> comparator = new Comparator<CityTopic>() {
        @Override
        public int compare(CityTopic lhs, CityTopic rhs) {
            return lhs.weight - rhs.weight;
        }
    };

    public CityOffers cityoffer;
    public CityAds cityads;
    public CityDaodaos citydaodaos;
    /**
     * Keyed by the picture id as read from the database; the stored CityPictrue objects carry
     * rewritten file names and URLs.
     */
    private Map<String, CityPictrue> id_picture = new HashMap<String, CityPictrue>();
    public Map<String, CityPlace> id_place = new HashMap<String, CityPlace>();
    private Map<String, CityTopic> id_topic = new HashMap<String, CityTopic>();
    /**
     * Topic id mapped to guru name for each topic newly inserted during the current sync; cleared
     * at the start of each sync and read by updateCityTopic.
     */
    private Map<String, String> topicid_new = new HashMap<String, String>();
    /**
     * Ascending distance, compared explicitly because distance is a double; places whose distance
     * was never computed sort as 0.
     */
    private final Comparator<CityPlace> PLACE_COMPARER = new Comparator<CityPlace>() {
        @Override
        public int compare(CityPlace lhs, CityPlace rhs) {
            return lhs.distance > rhs.distance ? 1 : (lhs.distance < rhs.distance ? -1
                    : 0);
        }
    };

    private MyApplication mApplication;

    /**
     * Only stores the application; nothing is loaded until initCity runs.
     */
    public City(MyApplication application) {
        mApplication = application;
    }

    /**
     * Sets every place's distance to dest, then collects the places of each topic that dest
     * belongs to. The result is those places without duplicates, nearest first, and includes dest
     * itself at distance 0 when it is in one of its own topics. As a side effect, all_place is
     * re-sorted by distance to dest.
     */
    public List<CityPlace> calcRelativePlaceList(CityPlace dest) {
        calcNearestPlaceList(dest);

        List<CityPlace> places = new ArrayList<City.CityPlace>();
        File targetFile = new File(mApplication.getFilesDir().getAbsolutePath()
                + File.separator + "pellarix" + File.separator + en_city_name,
                en_city_name + ".db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(targetFile
                .getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        String sql = "SELECT topic_id FROM city_place_in_topics WHERE place_id = ?";
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(dest.id) });
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String topic_id = c.getString(0);
                    // id_topic must already be filled by initCityTopic.
                    places.addAll(id_topic.get(topic_id).places);
                } while (c.moveToNext());
            }
            c.close();
        }
        db.close();
        // Keeps the first object seen for each place id. Topics share the CityPlace objects from
        // id_place, so any copy carries the same distance.
        Map<String, CityPlace> newPlaces = new HashMap<String, City.CityPlace>();
        for (int i = 0; i < places.size(); i++) {
            CityPlace place = places.get(i);
            if (!newPlaces.containsKey(place.id))
                newPlaces.put(place.id, place);
        }
        // The HashMap loses the gathered order, which is why the list is sorted again below.
        places = new ArrayList<City.CityPlace>();
        for (Map.Entry<String, CityPlace> entry : newPlaces.entrySet()) {
            places.add(entry.getValue());
        }
        // The distance fields read here were set by calcNearestPlaceList above, on the same
        // objects.
        Collections.sort(places, PLACE_COMPARER);
        return places;
    }

    /**
     * Works as a queue that the caller keeps between calls. When the list is empty, it is refilled
     * from the database with the places that fit the current time of day. The head is then removed
     * and returned, and null is returned when nothing matches.
     */
    public CityPlace getCityPlace(List<CityPlace> nearbyCityPlace) {
        CityPlace place = null;
        if (nearbyCityPlace.isEmpty()) {
            File targetFile = new File(mApplication.getFilesDir().getAbsolutePath()
                    + File.separator + "pellarix" + File.separator
                    + en_city_name, en_city_name + ".db");
            SQLiteDatabase db = SQLiteDatabase.openDatabase(targetFile
                    .getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // For time 1 (afternoon) the query below matches fit_time 2, 3, 6, 7 and 8. Morning
            // matches 1, 3, 5, 7 and 8, and evening matches 4, 5, 6, 7 and 8.
            int time = getTime();
            String sql = null;
            // fit_time is a bit mask of MORNING, AFTERNOON and EVENING, or ALLDAY
            if (time == 0) {
                sql = String
                        .format(
                                "SELECT * FROM city_place WHERE fit_time IN (%d, %d, %d, %d,%d)",
                                MORNING, MORNING | AFTERNOON, EVENING
                                        | MORNING, MORNING | AFTERNOON | EVENING,ALLDAY);
            } else if (time == 1) {
                sql = String
                        .format(
                                "SELECT * FROM city_place WHERE fit_time IN (%d, %d, %d, %d,%d)",
                                AFTERNOON, AFTERNOON | MORNING,
                                AFTERNOON | EVENING, MORNING | AFTERNOON | EVENING,ALLDAY);
            } else if (time == 2) {
                sql = String
                        .format(
                                "SELECT * FROM city_place WHERE fit_time IN (%d, %d, %d, %d,%d)",
                                EVENING, EVENING | MORNING, AFTERNOON
                                        | EVENING, MORNING | AFTERNOON | EVENING,ALLDAY);
            }
            Cursor c = db.rawQuery(sql, null);
            nearbyCityPlace.clear();
            if (c.moveToFirst()) {
                do {
                    int i = 0;
                    // Only the first column, the place id, is read, and the place is looked up in
                    // id_place so callers get the loaded objects. An id that is not loaded adds
                    // null.
                    String id = c.getString(i++);
                    nearbyCityPlace.add(id_place.get(id));
                } while (c.moveToNext());
            }
            c.close();
            db.close();
        }
        // Removing the head means the next call yields the next place in query order without
        // another query.
        if (nearbyCityPlace.size() > 0) {
            place = nearbyCityPlace.get(0);
            nearbyCityPlace.remove(0);
        }
        return place;
    }

    public String getHello() {
        // Indexes the resource array with getTime, so time_array needs at least three entries:
        // morning, afternoon and evening.
        return mApplication.getResources().getStringArray(R.array.time_array)[getTime()];
    }

    public CityPlace getPlace(String placeId) {
        return id_place.get(placeId);
    }

    /**
     * Returns 0, 1 or 2 for morning, afternoon or evening. Because one is added to the hour, index
     * 0 covers clock hours 3 to 9 and index 1 covers 10 to 15. Index 2 covers the rest: hour 16
     * becomes 17, and hour 0 becomes 1, which also gives 2.
     */
    public int getTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY) + 1;
        int time_index = hour >= 4 && hour < 11 ? 0 : hour >= 11 && hour < 17 ? 1
                : 2;
        return time_index;
    }

    public CityTopic getTopic(String topicId) {
        return id_topic.get(topicId);
    }

    public void initCity() {
        // Both names come from the addcolumn preferences and default to empty. The same
        // preferences also hold per-city flags and sync times.
        en_city_name = mApplication.addcolumn.getString("en_name", "");
        zh_city_name = mApplication.addcolumn.getString("zh_name", "");
        // The cover image lives in internal storage next to the database, while the other images
        // are read from external storage.
        cover_head_pic = "file://" + mApplication.getFilesDir().getAbsolutePath()
                + File.separator + "pellarix" + File.separator + en_city_name + File.separator
                + "Cover_HeaderPic@2x.png";
        IMAGES_HOME_URL = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "pellarix" + File.separator + en_city_name
                + File.separator + "file" + File.separator + en_city_name
                + File.separator + "images" + File.separator;
        File targetFile = new File(mApplication.getFilesDir().getAbsolutePath()
                + File.separator + "pellarix" + File.separator + en_city_name,
                en_city_name + ".db");
        // Opened without the create flag, so the database file must already exist at
        // files/pellarix/<en_city_name>/<en_city_name>.db; every later method opens the same path.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(targetFile
                .getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // The shared preference keyed by the city name records that these schema additions were
        // applied. ALTER TABLE ADD COLUMN fails if the column already exists, so this block must
        // run once per city database. The key has to be written only after every statement
        // succeeds, and the statements take effect together or not at all.
        if (!mApplication.addcolumn.contains(en_city_name)) {
            db.beginTransaction();
            try {
                db.execSQL("alter table city_topic add column is_new VARCHAR(10) DEFAULT 'false'");
                db.execSQL("alter table city_topic add column guru_name VARCHAR(50) DEFAULT ''");
                db.execSQL("alter table city_topic add column guru_title VARCHAR(50) DEFAULT ''");
                db.execSQL("alter table city_topic add column guru_avatar VARCHAR(255) DEFAULT ''");
                db.execSQL("alter table city_topic add column guru_present VARCHAR(2000) DEFAULT ''");
                db.execSQL("alter table city_topic add column guru_intro VARCHAR(1000) DEFAULT ''");
                db.execSQL("alter table city_picture add column weight INTEGER");
                db.execSQL("alter table city_picture add column deleted VARCHAR(10) DEFAULT 'false'");
                db.execSQL("create table if not exists city_surprise (id integer UNIQUE ,content varchar(255) not null,price varchar(50) null,deadline varchar(50),image_url varchar(50),url varchar(255) null,is_booking varchar(10) not null,weight int not null,is_new varchar(10) not null,created_at DATETIME)");
                db.execSQL("create index if not exists idx_city_ss_weight on city_surprise(weight)");
                db.execSQL("create table if not exists city_ads(id integer UNIQUE,asid integer,content VARCHAR(100), cover_url VARCHAR(255) not null,content_url VARCHAR(255)  null , isshow VARCHAR not null,start DATETIME,end DATETIME,weight integer)");
                db.execSQL("create index if not exists idx_city_advertisement_id on city_ads(id)");
                db.execSQL("create table if not exists city_daodao(id integer UNIQUE, name VARCHAR(100) not null,overall_rating REAL DEFAULT 1.0,review_num INTEGER DEFAULT 0, ranking INTEGER DEFAULT 1, type VARCHAR(10) NULL,city VARCHAR(20) NULL)");
                db.execSQL("create index if not exists idx_city_daodao_id on city_daodao(id)");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // This marks the migration as done. If any statement above throws, the flag stays
            // unset, nothing of the block is kept, and the whole block is retried on the next start.
            mApplication.addcolumn.edit().putString(en_city_name, "true").commit();
        }
        // Order matters: places before topics, topics before links, and both before pictures.
        // initCityTopicPlace and initCityPicture look up ids in id_topic and id_place.
        initCityMeta(db);
        initCityPlace(db);
        initCityTopic(db);
        initCityTopicPlace(db);
        initCityPicture(db);
        // The offer, ad and review helpers are created only here, so getnetwork and SurpriseAndAds
        // need initCity to have run first.
        cityoffer = new CityOffers(mApplication);
        cityoffer.initOffers();
        cityads = new CityAds(mApplication);
        cityads.initAds();
        citydaodaos = new CityDaodaos(mApplication);
        citydaodaos.initDaodao();
        db.close();

    }

    /**
     * Overwrites the listed meta keys in memory only; nothing is written to the database. The JSON
     * is parsed before any key is touched, so invalid input leaves the map as it was. A key absent
     * from the JSON becomes an empty string.
     */
    public void updateCityMeta(String info) {
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject jsonMeta = new JSONObject(info);
                updateMeta("map_size", jsonMeta);
                updateMeta("liked_num", jsonMeta);
                updateMeta("author_desc", jsonMeta);
                updateMeta("author_name", jsonMeta);
                updateMeta("map_center", jsonMeta);
                updateMeta("map_max_zoom", jsonMeta);
                updateMeta("latest_ver", jsonMeta);
                updateMeta("map_url", jsonMeta);
                updateMeta("map_zoom", jsonMeta);
                updateMeta("map_min_zoom", jsonMeta);
                updateMeta("rating_url", jsonMeta);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Stores each place's distance to dest in its distance field, then sorts all_place in place,
     * nearest first.
     */
    private void calcNearestPlaceList(CityPlace dest) {
        for (int i = 0; i < all_place.size(); i++) {
            CityPlace place = all_place.get(i);
            place.calcDiatance(dest);
        }
        Collections.sort(all_place, PLACE_COMPARER);
    }

    /**
     * Copies the city database file to dbFile when dbFile does not exist yet. It streams the file
     * in 1 KB chunks, and an IOException is only logged.
     */
    private void copyDB(File dbFile) {
        boolean exists = dbFile.exists();
        if (!exists) {
            try {
                File city_db = new File(mApplication.getFilesDir().getAbsolutePath()
                        + File.separator + "pellarix" + File.separator
                        + en_city_name + File.separator
                        + en_city_name + ".db");
                FileInputStream city_db_fis = new FileInputStream(city_db);
                FileOutputStream city_db_fos = new FileOutputStream(dbFile);
                byte buffer[] = new byte[1024];
                int count = 0;
                while ((count = city_db_fis.read(buffer)) > 0) {
                    city_db_fos.write(buffer, 0, count);
                }
                city_db_fis.close();
                city_db_fos.close();
            } catch (IOException e) {
                Log.e(TAG, "", e);
            }
        }
    }

    private void initCityMeta(SQLiteDatabase db) {
        // Reads the first two columns as key and value. These rows include "datetime", which
        // getdata uses on the first sync.
        Cursor c = db.rawQuery("SELECT * FROM city_meta", null);
        if (c == null)
            throw new IllegalArgumentException("c == null");
        city_meta.clear();
        if (c.moveToFirst()) {
            do {
                int i = 0;
                String key = c.getString(i++);
                String value = c.getString(i++);
                city_meta.put(key, value);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Reads columns by name because the migration appended weight and deleted to city_picture.
     * Each picture is also attached to its place's pictures list. If the place id is not loaded,
     * the lookup throws, which is caught and logged, and the picture stays only in id_picture.
     */
    private void initCityPicture(SQLiteDatabase db) {
        Cursor c = db
                .rawQuery("SELECT * FROM city_picture", null);
        if (c == null)
            throw new IllegalArgumentException("c == null");
        // The place lists are not cleared here: initCityPlace creates new CityPlace objects with
        // empty lists, so this must follow it to avoid duplicates.
        id_picture.clear();
        if (c.moveToFirst()) {
            do {
                String id = c.getString(c.getColumnIndex("id"));
                String fileName = c.getString(c.getColumnIndex("file_name"));
                String url = c.getString(c.getColumnIndex("url"));
                String desc = c.getString(c.getColumnIndex("desc"));
                String inPlaceId = c.getString(c.getColumnIndex("in_place_id"));
                String createAt = c.getString(c.getColumnIndex("create_at"));
                int weight = c.getInt(c.getColumnIndex("weight"));
                String deleted = c.getString(c.getColumnIndex("deleted"));
                CityPictrue picture = new CityPictrue(id, fileName, url, desc,
                        inPlaceId, createAt, weight, deleted);
                id_picture.put(id, picture);
                try {
                    id_place.get(inPlaceId).pictures.add(picture);
                } catch (Exception e) {
                    Log.d("!!", inPlaceId + "??");
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Reads columns by position, so it relies on city_place having the columns id, zh_name,
     * en_name, category, longitude, latitude, short_desc, fit_time, info and deleted in that
     * order.
     */
    private void initCityPlace(SQLiteDatabase db) {
        Cursor c = db.rawQuery(
                "SELECT * FROM city_place", null);
        if (c == null)
            throw new IllegalArgumentException("c == null");
        // Each reload builds new CityPlace objects, so any references held from an earlier load
        // are no longer the ones in these maps.
        id_place.clear();
        all_place.clear();
        if (c.moveToFirst()) {
            do {
                int i = 0;
                String id = c.getString(i++);
                String zhName = c.getString(i++);
                String enName = c.getString(i++);
                int category = c.getInt(i++);
                double longitude = c.getDouble(i++);
                double latitude = c.getDouble(i++);
                String shortDesc = c.getString(i++);
                int fitTime = c.getInt(i++);
                String info = c.getString(i++);
                String deleted = c.getString(i++);
                CityPlace place = new CityPlace(id, zhName, enName, category,
                        longitude, latitude, shortDesc, fitTime, info, deleted);
                id_place.put(id, place);
                all_place.add(place);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Rebuilds all three topic collections from city_topic. Topics with a non-empty guru_name go
     * to city_guru and the rest to city_topics; each list is then sorted by ascending weight.
     */
    private void initCityTopic(SQLiteDatabase db) {
        Cursor c = db
                .rawQuery("SELECT * FROM city_topic", null);
        if (c == null)
            throw new IllegalArgumentException("c == null");
        id_topic.clear();
        city_topics.clear();
        city_guru.clear();
        if (c.moveToFirst()) {
            do {
                String id = c.getString(c.getColumnIndex("id"));
                String name = c.getString(c.getColumnIndex("name"));
                String desc = c.getString(c.getColumnIndex("desc"));
                String coverPic = c.getString(c.getColumnIndex("cover_pic"));
                int weight = c.getInt(c.getColumnIndex("weight"));
                String guru_intro = c.getString(c.getColumnIndex("guru_intro"));
                String guru_name = c.getString(c.getColumnIndex("guru_name"));
                String guru_title = c.getString(c.getColumnIndex("guru_title"));
                String guru_avatar = c
                        .getString(c.getColumnIndex("guru_avatar"));
                String guru_present = c.getString(c
                        .getColumnIndex("guru_present"));
                String deleted = c.getString(c.getColumnIndex("deleted"));
                String isnew = c.getString(c.getColumnIndex("is_new"));
                CityTopic topic = new CityTopic(id, name, desc, coverPic,
                        weight, guru_intro, guru_name, guru_title, guru_avatar,
                        guru_present, deleted, isnew);
                id_topic.put(id, topic);
                // Rows from before the migration get guru_name '' from the column default, so they
                // land in city_topics.
                if (guru_name.equals("")) {
                    city_topics.add(topic);
                } else {
                    city_guru.add(topic);
                }
            } while (c.moveToNext());
        }
        c.close();
        Collections.sort(city_topics, comparator);
        Collections.sort(city_guru, comparator);
    }

    /**
     * Appends each linked place to its topic's places. It clears nothing, so it must follow
     * initCityTopic, which builds new topics with empty lists. Calling it twice without that would
     * duplicate entries.
     */
    private void initCityTopicPlace(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM city_place_in_topics", null);
        if (c == null)
            throw new IllegalArgumentException("c == null");
        if (c.moveToFirst()) {
            do {
                // Column 0 is skipped; columns 1 and 2 are place_id and topic_id.
                int i = 1;
                String place_id = c.getString(i++);
                String topic_id = c.getString(i++);
                // A deleted topic's links go with it (insertCityTopic); a link to a topic that a
                // failed sync left out is passed over. A missing place adds null to the topic's
                // places.
                if (id_topic.containsKey(topic_id))
                    id_topic.get(topic_id).places.add(id_place.get(place_id));
            } while (c.moveToNext());
        }
        c.close();
    }

    private void updateMeta(String key, JSONObject jsonObject) {
        if (city_meta.containsKey(key))
            city_meta.remove(key);
        // optString yields an empty string when the key is missing from the JSON.
        city_meta.put(key, jsonObject.optString(key));
    }

    /**
     * Runs the network request on the calling thread. An empty response only reloads places,
     * topics, links and pictures from the database. Otherwise pictures, places and topics are
     * upserted in that order, new topics are flagged, and everything including offers, ads and
     * reviews is reloaded. Any exception is caught and logged, and the database is closed in
     * finally.
     */
    public void getnetwork() {
        File targetFile = new File(mApplication.getFilesDir().getAbsolutePath()
                + File.separator + "pellarix" + File.separator + en_city_name,
                en_city_name + ".db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(targetFile
                .getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            String getdata = getdata();
            boolean applied = true;

            if (TextUtils.isEmpty(getdata)) {
                initCityPlace(db);
                initCityTopic(db);
                initCityTopicPlace(db);
                initCityPicture(db);
            } else {
                try {
                    topicid_new.clear();
                    JSONObject json = new JSONObject(getdata);
                    // getString throws when a key is missing, which clears applied. The statements
                    // run outside a transaction, so rows written before the failure stay and are
                    // upserted again on the retry.
                    if (!TextUtils.isEmpty(json.getString("pictures"))) {
                        insertCityPicture(db, json.getString("pictures"));
                    }
                    if (!TextUtils.isEmpty(json.getString("places"))) {
                        insertCityPlace(db, json.getString("places"));
                    }
                    if (!TextUtils.isEmpty(json.getString("topics"))) {
                        insertCityTopic(db, json.getString("topics"));
                    }
                    // Uses the ids that insertCityTopic recorded in topicid_new during this sync.
                    updateCityTopic(db);
                } catch (JSONException e) {
                    e.printStackTrace();
                    applied = false;
                }
                // The reload and the offer, ad and review refresh run even after a parse failure,
                // so memory always reflects what the database now holds.
                initCityPlace(db);
                initCityTopic(db);
                initCityTopicPlace(db);
                initCityPicture(db);
                cityoffer.updateOffers();
                cityoffer.initOffers();
                cityads.updateads();
                cityads.initAds();
                citydaodaos.updatedaodao();
                citydaodaos.initDaodao();
            }
            // Formatted with the device's local clock and default time zone.
            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            // Key en_city_name + 1 holds the last sync time. getdata sends it as the datetime to
            // fetch changes since then. A payload that failed to parse leaves it, so the changes
            // are fetched again.
            if (applied)
                mApplication.addcolumn.edit().putString(en_city_name + 1,
                        sdf.format(now)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Refreshes and reloads offers and ads only; cityoffer and cityads exist only after initCity.
     */
    public void SurpriseAndAds() {
        cityoffer.updateOffers();
        cityoffer.initOffers();
        cityads.updateads();
        cityads.initAds();
    }

    /**
     * Builds the POST parameters for the contents request. On the first sync there is no stored
     * time, so the datetime comes from city_meta. For a value in yyyy-MM-dd HH:mm:ss form, the
     * character at index 11, the first hour digit, is replaced by 0, so an hour of 13 is sent as
     * 03. A value shorter than 19 characters throws, and getnetwork catches it.
     */
    private String getdata() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("updatecontent", "1");
        if (!mApplication.addcolumn.contains(en_city_name + 1)) {
            String datetime = city_meta.get("datetime").substring(0, 11)
                    + "0" + city_meta.get("datetime").substring(12, 19);
            parameters.put("datetime", datetime);
        } else {
            parameters.put("datetime", mApplication.addcolumn
                    .getString(en_city_name + 1, null));
        }
        return mApplication.parseHttpEntity(mApplication.clientPost(
                "http://guide.example/api/" + en_city_name
                        + "/contents/", parameters));
    }

    /**
     * Upserts each topic: it tries an insert, and if the insert throws, it updates the row with
     * the same id. Only ids that were actually inserted are recorded in topicid_new, along with
     * their guru name. A missing field in any object throws JSONException and stops the remaining
     * objects.
     */
    private void insertCityTopic(SQLiteDatabase db, String string)
            throws JSONException {
        JSONArray arr = new JSONArray(string);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = (JSONObject) arr.get(i);
            ContentValues value = new ContentValues();
            value.put("id", obj.getString("id"));
            value.put("name", obj.getString("name"));
            value.put("desc", obj.getString("desc"));
            value.put("cover_pic", obj.getString("cover_pic"));
            value.put("weight", obj.getInt("weight"));
            // guru_info arrives as a JSON string inside the object, so it is parsed separately.
            // Its name, intro, avatar and title fill the guru columns.
            JSONObject guru_info = new JSONObject(obj.getString("guru_info"));
            value.put("guru_name", guru_info.getString("name"));
            value.put("guru_intro", guru_info.getString("intro"));
            value.put("guru_avatar", guru_info.getString("avatar"));
            value.put("guru_title", guru_info.getString("title"));
            value.put("guru_present", obj.getString("guru_present"));
            value.put("deleted", obj.getString("deleted"));
            value.put("modified_at", obj.getString("modified_at"));
            try {
                db.insertOrThrow("city_topic", null, value);
                topicid_new.put(obj.getString("id"), guru_info.getString("name"));
            } catch (Exception e) {
                db.update(
                        "city_topic",
                        value,
                        "id = ?",
                        new String[] { obj.getString("id") });
            }
        }
        // Rows flagged deleted are applied through the upsert above and then removed in a single
        // pass, with their links to places.
        db.execSQL("delete from city_place_in_topics where topic_id in (select id from city_topic where deleted = 'true')");
        db.execSQL("delete from city_topic where deleted = 'true'");
    }

    /**
     * Upserts each place the same way as topics, then inserts one city_place_in_topics row per id
     * in its in_topics array. A failing link insert, such as a duplicate rejected by a table
     * constraint, is ignored. A place flagged deleted loses its links at once, and all deleted
     * places are removed after the loop.
     */
    private void insertCityPlace(SQLiteDatabase db, String string)
            throws JSONException {
        JSONArray arr = new JSONArray(string);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = (JSONObject) arr.get(i);
            ContentValues value = new ContentValues();
            value.put("id", obj.getString("id"));
            value.put("info", obj.getString("info"));
            value.put("zh_name", obj.getString("zh_name"));
            value.put("en_name", obj.getString("en_name"));
            value.put("category", obj.getInt("category"));
            value.put("longitude", obj.getDouble("longitude"));
            value.put("latitude", obj.getDouble("latitude"));
            value.put("fit_time", obj.getInt("fit_time"));
            value.put("short_desc", obj.getString("short_desc"));
            value.put("deleted", obj.getString("deleted"));
            try {
                db.insertOrThrow("city_place", null, value);
            } catch (Exception e) {
                db.update(
                        "city_place",
                        value,
                        "id = ?",
                        new String[] { obj.getString("id") });
            }
            // in_topics is a JSON array string of topic ids.
            JSONArray topic_place = new JSONArray(obj.getString("in_topics"));
            for (int j = 0; j < topic_place.length(); j++) {
                ContentValues place_in_topic = new ContentValues();
                place_in_topic.put("place_id", obj.getString("id"));
                place_in_topic.put("topic_id", topic_place.getString(j));
                try {
                    db.insertOrThrow("city_place_in_topics", null,
                            place_in_topic);
                } catch (Exception e) {

                }
            }
            if (obj.getString("deleted").equals("true")) {
                db.execSQL("delete from city_place_in_topics where place_id = ?",
                        new Object[] { obj.getString("id") });
            }
        }
        db.execSQL("delete from city_place where deleted = 'true'");
    }

    /**
     * Upserts each picture by insert-then-update. desc is always stored empty, and create_at is
     * set to the current time on updates as well as inserts. The place id is read from the JSON
     * key in_place. Deleted rows are counted for the log and then removed.
     */
    private void insertCityPicture(SQLiteDatabase db, String string)
            throws JSONException {
        JSONArray arr = new JSONArray(string);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = (JSONObject) arr.get(i);
            ContentValues value = new ContentValues();
            value.put("id", obj.getString("id"));
            value.put("desc", "");
            value.put("file_name", obj.getString("file_name"));
            value.put("url", obj.getString("url"));
            value.put("in_place_id", obj.getString("in_place"));
            value.put("weight", obj.getInt("weight"));
            value.put("deleted", obj.getString("deleted"));
            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            value.put("create_at", sdf.format(now));
            try {
                db.insertOrThrow("city_picture", null, value);
            } catch (Exception e) {
                db.update(
                        "city_picture",
                        value,
                        "id = ?",
                        new String[] { obj.getString("id") });
            }
        }
        Cursor c = db.rawQuery("select * from city_picture where deleted ='true'", null);
        Log.d("what", c.getCount() + "!");
        c.close();
        db.execSQL("delete from city_picture where deleted = 'true'");
    }

    /**
     * Sets is_new to 'true' for each topic inserted in this sync whose guru name is empty. Newly
     * inserted guru topics keep the column default 'false', so only ordinary topics count as new.
     */
    private void updateCityTopic(SQLiteDatabase db) {
        Set<String> set = topicid_new.keySet();
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            String id = it.next();
            if (topicid_new.get(id).length() > 0) {
            } else {
                ContentValues value = new ContentValues();
                value.put("is_new", "true");
                db.update("city_topic", value, "id = ?", new String[] { id });
            }
        }
    }

    /**
     * Clears the is_new flag for one topic in the database only; the in-memory CityTopic keeps its
     * old isnew until the next initCityTopic.
     */
    public void deleteNew(String topicid) {
        File targetFile = new File(mApplication.getFilesDir().getAbsolutePath()
                + File.separator + "pellarix" + File.separator + en_city_name,
                en_city_name + ".db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(targetFile
                .getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        ContentValues value = new ContentValues();
        value.put("is_new", "false");
        db.update(
                "city_topic",
                value,
                "id = ?",
                new String[] { String.valueOf(topicid) });
        db.close();
    }

    /**
     * Counts topics flagged new by reading the database directly, so it reflects deleteNew at once
     * without a reload.
     */
    public int getcountNew() {
        File targetFile = new File(mApplication.getFilesDir().getAbsolutePath()
                + File.separator + "pellarix" + File.separator + en_city_name,
                en_city_name + ".db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(targetFile
                .getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Cursor c = db
                .rawQuery("select * from city_topic where is_new ='true'",
                        null);
        if (c == null)
            throw new IllegalArgumentException("c == null");
        int count = c.getCount();
        c.close();
        db.close();
        return count;
    }

    /**
     * A place row plus its pictures and its last computed distance. distance stays 0 until one of
     * the calcDiatance methods runs.
     */
    public class CityPlace  {
        public String id;
        public String zh_name;
        public String en_name;
        public int category;
        public double longitude;
        public double latitude;
        public String short_desc;
        public int fit_time;
        public String info;
        public String deleted;
        public List<CityPictrue> pictures = new ArrayList<City.CityPictrue>();
        public double distance;// 距离

        private double rad(double d) {
            return d * Math.PI / 180.0;
        }

        /**
         * Arguments are latitude then longitude for each point. The result is the straight-line
         * length in metres of the latitude gap and the longitude gap, with the longitude gap
         * scaled by the mean cosine of the two latitudes. For example, two points 0.01 degree of
         * latitude apart on the same meridian give a = 0.00017453 radians, times 6371229 is about
         * 1112 m.
         */
        public double getDistance(double evLa1, double evLo1, double evLa2,
                double evLo2) {
            double radlat1 = rad(evLa1);
            double radlat2 = rad(evLa2);
            double radlon1 = rad(evLo1);
            double radlon2 = rad(evLo2);
            double a = radlat1 - radlat2; // 纬度
            double b = radlon1 - radlon2; // 经度
            double s = Math.sqrt(Math.pow(a, 2)
                            + Math.pow(
                                    0.5 * b
                                            * (Math.cos(radlat1) + Math
                                                    .cos(radlat2)), 2));
            double earth_radius = 6371229;
            return s * earth_radius;
        }

        public CityPlace(String id, String zhName, String enName, int category,
                double longitude, double latitude, String shortDesc,
                int fitTime, String info, String deleted) {
            this.id = id;
            zh_name = zhName;
            en_name = enName;
            this.category = category;
            this.longitude = longitude;
            this.latitude = latitude;
            short_desc = shortDesc;
            fit_time = fitTime;
            // "##" in the stored text marks a line break and is turned into CR LF for display.
            this.info = info.replaceAll("##", "\r\n");
            this.deleted = deleted;
        }

        /**
         * Both overloads store the result in distance, which PLACE_COMPARER reads.
         */
        public double calcDiatance(CityPlace dest) {
            distance = getDistance(latitude, longitude, dest.latitude,
                    dest.longitude);
            return distance;
        }

        public double calcDiatance(double lat, double lon) {
            distance = getDistance(latitude, longitude, lat, lon);
            return distance;
        }
    }

    /**
     * A topic with its ordered places and optional guru details. places is filled by
     * initCityTopicPlace and can hold null for a linked place id that is not loaded.
     */
    public class CityTopic {
        public String id;
        public String name;
        public String desc;
        public String cover;
        public String cover_pic;
        public int weight;
        public List<CityPlace> places = new ArrayList<City.CityPlace>();
        public String guru_name;
        public String guru_intro;
        public String guru_title;
        public String guru_avatar;
        public String guru_present;
        public String deleted;
        public String isnew;

        public CityTopic(String id, String name, String desc, String coverPic,
                int weight, String guru_intro, String guru_name,
                String guru_title, String guru_avatar, String guru_present,
                String deleted, String isnew) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            // Normalises the cover name. "abc.jpg" keeps cover "abc.jpg" and gets cover_pic
            // IMAGES_HOME_URL + "abc_big.jpg". A bare "abc" gets cover "abc.jpg" and the same
            // cover_pic.
            if (coverPic.trim().endsWith(".jpg")) {
                cover = coverPic.trim();
                cover_pic = IMAGES_HOME_URL
                        + coverPic.trim().replaceAll(".jpg", "_big.jpg");
            } else {
                cover = coverPic + ".jpg";
                cover_pic = IMAGES_HOME_URL + coverPic + "_big.jpg";
            }
            this.weight = weight;
            this.guru_intro = guru_intro;
            this.guru_name = guru_name;
            this.guru_avatar = guru_avatar;
            this.guru_title = guru_title;
            this.guru_present = guru_present;
            this.deleted = deleted;
            this.isnew = isnew;
        }

        /**
         * Looks up a city_picture row whose stored file_name equals the argument, and returns the
         * server address joined with that row's url. It returns null when no row matches. The
         * argument is compared with the raw database value, not the rewritten file_name held in
         * CityPictrue.
         */
        public String getUrl(String cover_pic) {
            String URL = null;
            File targetFile = new File(
                    mApplication.getFilesDir().getAbsolutePath() + File.separator + "pellarix"
                            + File.separator + en_city_name,
                    en_city_name + ".db");
            SQLiteDatabase db = SQLiteDatabase.openDatabase(
                    targetFile.getAbsolutePath(), null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            String str = "select * from city_picture where file_name = ?";
            Cursor c = db
                    .rawQuery(
                            str,
                            new String[] { cover_pic });
            if (c == null)
                throw new IllegalArgumentException("c == null");
            if (c.moveToFirst()) {
                String url = c.getString(c.getColumnIndex("url"));
                c.close();
                db.close();
                URL = "http://guide.example" + url;
            } else {
                c.close();
                db.close();
            }
            return URL;
        }
    }

    /**
     * A picture row as loaded from city_picture. The constructor rewrites the file name into a
     * local path of the large image and the url into an absolute server address.
     */
    public class CityPictrue {
        public String id;
        public String file_name;
        public String url;
        public String desc;
        public String in_place_id;
        public String create_at;
        public int weight;
        public String deleted;

        public CityPictrue(String id, String fileName, String url, String desc,
                String inPlaceId, String createAt, int weight, String deleted) {
            this.id = id;
            // For example, "x.jpg" becomes IMAGES_HOME_URL + "x_big.jpg", matching the large-image
            // naming used for topic covers.
            file_name = IMAGES_HOME_URL
                    + fileName.replaceAll(".jpg", "_big.jpg");
            this.url = "http://guide.example" + url;
            this.desc = desc;
            in_place_id = inPlaceId;
            create_at = createAt;
            this.weight = weight;
            this.deleted = deleted;
        }
    }
}
