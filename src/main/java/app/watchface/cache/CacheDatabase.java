/*
 * Stores string values by key in a single SQLite table of the app's "cache.db". Writers such as
 * WeatherKeys and PrefKeys call saveEntry(), and readers get values back through loadEntry(). Each
 * key holds at most one value, and writing a key again replaces its value.
 */
package app.watchface.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Key/value store for the values that tags read (weather and phone info). Opening is cheap: the
 * database file is only opened on the first read or write.
 */
public class CacheDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cache.db";
    /**
     * Raising this makes onUpgrade run, which deletes every stored entry.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "entries";

    public CacheDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Making key the primary key allows at most one row per key, which saveEntry's replace
        // relies on.
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading keeps no data. The table is dropped and created again empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** The stored value, or null when the key has none. */
    public String loadEntry(String key) {
        // The key is passed as a bound argument, not joined into the SQL text.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"value"}, "key = ?",
                new String[] {key}, null, null, null);
        try {
            // Also returns null when a key was saved with a null value, so the two cases look the
            // same.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void saveEntry(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // With CONFLICT_REPLACE, writing a key that already exists replaces its row instead of
        // failing.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
