package edu.down.viking.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import edu.down.viking.entity.FileState;

import java.util.ArrayList;
import java.util.List;

/**
 * The city catalogue and each city's download state, kept in its own database (download.db,
 * table filestate). One helper serves every Dao of the process; the methods lock on it, so the
 * launcher's background task, the UI thread and the download threads can all use it.
 */
public class Dao
{
	private static final String TABLE = "filestate";
	private static DBHelper helper;

	public Dao(Context context)
	{
		Context app = context.getApplicationContext();
		// The helper is static and shared, so it is swapped under the same lock every method
		// takes.
		synchronized (Dao.class)
		{
			// The helper opens the database lazily, so this stays cheap.
			if (helper == null || helper.context != app)
			{
				// A helper bound to another application context is closed before its replacement
				// opens the same file.
				if (helper != null)
				{
					helper.close();
				}
				helper = new DBHelper(app);
			}
		}
	}

	/**
	 * Adds a city that is new. A city already stored gets the catalogue's fields, but keeps its
	 * download state and progress.
	 */
	public void insertFileState(ContentValues values, Context context, String en_name)
	{
		synchronized (Dao.class)
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// Existence is decided by en_name alone. The table has no key, so this check is what
			// keeps one row per city.
			Cursor cursor = db.query(TABLE, new String[] {"en_name"}, "en_name=?", new String[] {en_name}, null, null, null);
			boolean exists = cursor.moveToFirst();
			cursor.close();
			if (exists)
			{
				// A copy, so the caller's values still hold state and completeSize.
				ContentValues update = new ContentValues(values);
				update.remove("state");
				update.remove("completeSize");
				db.update(TABLE, update, "en_name=?", new String[] {en_name});
			}
			else
			{
				db.insert(TABLE, null, values);
			}
		}
	}

	/**
	 * Removes the cities whose en_name is not in en_names, i.e. those withdrawn from the catalogue.
	 */
	public void deleteFileState(List<String> en_names)
	{
		synchronized (Dao.class)
		{
			// Three names give "en_name NOT IN (?,?,?)". An empty list gives "NOT IN ()", which
			// SQLite accepts and which matches every row, so every city is removed.
			StringBuilder where = new StringBuilder("en_name NOT IN (");
			for (int i = 0; i < en_names.size(); i++)
			{
				where.append(i == 0 ? "?" : ",?");
			}
			where.append(")");
			helper.getWritableDatabase().delete(TABLE, where.toString(), en_names.toArray(new String[en_names.size()]));
		}
	}

	/**
	 * mode null gives one tab of the catalogue: the promoted cities (is_promoted "true") or the
	 * others ("false"). mode "state" gives the downloaded cities (state 0). Both are ordered by
	 * the pinyin of the country, so the cities of a country come together.
	 */
	public List<FileState> getFileState(boolean promoted, String mode)
	{
		synchronized (Dao.class)
		{
			String selection;
			String[] args;
			if ("state".equals(mode))
			{
				selection = "state=?";
				args = new String[] {"0"};
			}
			else
			{
				selection = "ispromote=?";
				// String.valueOf gives "true" or "false", the text kept in ispromote.
				args = new String[] {String.valueOf(promoted)};
			}
			List<FileState> list = new ArrayList<FileState>();
			// id orders the cities that share the same pinyin.
			Cursor cursor = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null, "pinyin, id");
			while (cursor.moveToNext())
			{
				FileState fileState = new FileState();
				fileState.state = cursor.getInt(cursor.getColumnIndex("state"));
				fileState.en_name = cursor.getString(cursor.getColumnIndex("en_name"));
				fileState.zh_name = cursor.getString(cursor.getColumnIndex("zh_name"));
				fileState.url = cursor.getString(cursor.getColumnIndex("download_url"));
				fileState.country = cursor.getString(cursor.getColumnIndex("country"));
				fileState.modified_at = cursor.getString(cursor.getColumnIndex("modified_at"));
				fileState.city_cover_pic = cursor.getString(cursor.getColumnIndex("city_cover_pic"));
				fileState.completeSize = cursor.getInt(cursor.getColumnIndex("completeSize"));
				fileState.fileSize = cursor.getInt(cursor.getColumnIndex("filesize"));
				list.add(fileState);
			}
			cursor.close();
			return list;
		}
	}

	/**
	 * Writes back each entry's state and progress.
	 */
	public void updateFileDownState(List<FileState> list)
	{
		synchronized (Dao.class)
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// One transaction: all entries are written in one commit, or none if an update throws.
			db.beginTransaction();
			try
			{
				for (FileState fileState : list)
				{
					ContentValues values = new ContentValues();
					values.put("state", fileState.state);
					values.put("completeSize", fileState.completeSize);
					// Rows are matched by download_url; an url that no row holds changes nothing.
					db.update(TABLE, values, "download_url=?", new String[] {fileState.url});
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	/**
	 * Sets only the state; completeSize stays as stored.
	 */
	public void updateFileState(int state, String url)
	{
		synchronized (Dao.class)
		{
			ContentValues values = new ContentValues();
			values.put("state", state);
			helper.getWritableDatabase().update(TABLE, values, "download_url=?", new String[] {url});
		}
	}

	/**
	 * Forgets the download of a deleted city: it is not downloaded (state 2) and has no progress,
	 * so its row offers the download again.
	 */
	public void delete(String url)
	{
		synchronized (Dao.class)
		{
			ContentValues values = new ContentValues();
			values.put("state", 2);
			values.put("completeSize", 0);
			helper.getWritableDatabase().update(TABLE, values, "download_url=?", new String[] {url});
		}
	}

	private static class DBHelper extends SQLiteOpenHelper
	{
		final Context context;

		DBHelper(Context context)
		{
			// Version 1 with an empty onUpgrade: raising the version leaves the existing table
			// unchanged.
			super(context, "download.db", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER, zh_name TEXT, en_name TEXT, ispromote TEXT,"
					+ " download_url TEXT, country TEXT, completeSize INTEGER, filesize INTEGER, state INTEGER,"
					+ " created_at TEXT, pinyin TEXT, city_cover_pic TEXT, modified_at TEXT, is_official TEXT)");
		}

		/**
		 * Not called while the version stays 1.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
