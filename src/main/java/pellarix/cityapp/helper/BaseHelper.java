/*
 * Wraps a SQLiteOpenHelper around one writable database handle kept in db, which init() must fill
 * before any other method is used. Subclasses supply the schema in onCreate and turn cursor rows
 * into objects through cusor2Object. The write and query methods are synchronized on the helper
 * instance. query runs raw SQL, empties the caller's list, and then adds one converted object per
 * result row.
 */
package pellarix.cityapp.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public abstract class BaseHelper extends SQLiteOpenHelper {

    public SQLiteDatabase db;

    public BaseHelper(Context context, String name,
                      SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void close() {
        super.close();
        db.close();
    }

    public synchronized void delete(String table_name, String whereClause, String[] whereArgs) {
        db.delete(table_name, whereClause, whereArgs);
    }

    public synchronized void execSQL(String sql) {
        db.execSQL(sql);
    }

    /**
     * getWritableDatabase opens the file, creating it first if needed; on creation the subclass's
     * onCreate runs.
     */
    public void init() {
        db = this.getWritableDatabase();
    }


    public synchronized void intsert(String table_name, ContentValues values) {
        db.insertOrThrow(table_name, null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void update(String table_name, ContentValues values, int id) {
        db.update(table_name, values, "id = '" + id + "'", null);
    }

    public synchronized void query(String selectQuery, List<Object> out_object_list) {
        query(selectQuery, null, out_object_list);
    }

    // Same as query(String, List) but binds selectionArgs to the "?" placeholders
    public synchronized void query(String selectQuery, String[] selectionArgs, List<Object> out_object_list) {
        // The list is emptied first, so afterwards it holds only this query's rows; a query with
        // no matches leaves it empty.
        out_object_list.clear();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {

                        // The cursor is already on the current row, so the subclass reads that
                        // row's columns and must not move the cursor itself.
                        Object cObject = cusor2Object(cursor);
                        out_object_list.add(cObject);
                    } while (cursor.moveToNext());
                }
            }

            // The cursor is closed after the loop, so the converted objects must not keep a
            // reference to it.
            cursor.close();
        }
    }

    public abstract Object cusor2Object(Cursor cursor);

    /**
     * Unlike query, this hands the open cursor to the caller, who must close it.
     */
    public synchronized Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public class BaseColumns {

        public static final String COLUMNS_ID = "_id";

    }
}
