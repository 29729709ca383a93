/*
 * Keeps location fixes in a per-identity SQLite database as an outbox. append stores each fix
 * under a random id, peek reads the oldest few as JSON, and acknowledge deletes the ids the caller
 * confirms, so a fix stays queued until it is acknowledged or trimmed. Every method is
 * synchronized on the instance, so appends, reads and deletions never interleave.
 */
package com.dorrezo.taxipilot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationQueue extends SQLiteOpenHelper {
    private static final int MAX_POINTS = 100_000;
    /**
     * The identity is part of the file name, so each identity gets its own database at schema
     * version 1.
     */
    LocationQueue(Context c, String identity) { super(c, "taxipilot_gps_" + identity + ".db", null, 1); }
    @Override public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE fixes(id TEXT PRIMARY KEY, observed_at INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, speed REAL NOT NULL, bearing REAL, accuracy REAL NOT NULL)");
        d.execSQL("CREATE INDEX fixes_time ON fixes(observed_at)");
    }
    /**
     * Any version change throws instead of altering or dropping stored fixes.
     */
    @Override public void onUpgrade(SQLiteDatabase d, int o, int n) { throw new IllegalStateException("Explicit migration required"); }

    synchronized void append(Location l) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("id", UUID.randomUUID().toString());
        // Falls back to wall-clock time when the fix carries no positive timestamp.
        v.put("observed_at", l.getTime() > 0 ? l.getTime() : System.currentTimeMillis());
        v.put("lat", l.getLatitude()); v.put("lon", l.getLongitude());
        // speed is stored in km/h (Location reports m/s)
        v.put("speed", l.hasSpeed() ? Math.max(0, l.getSpeed() * 3.6) : 0d);
        if (l.hasBearing()) v.put("bearing", l.getBearing()); else v.putNull("bearing");
        // A missing accuracy is stored as 100 because the column is NOT NULL.
        v.put("accuracy", l.hasAccuracy() ? l.getAccuracy() : 100f);
        d.insertOrThrow("fixes", null, v);
        // After each insert, once the count exceeds 100,000, the 500 oldest rows are deleted (ties
        // broken by rowid), so 100,001 rows drop to 99,501.
        try (Cursor c = d.rawQuery("SELECT COUNT(*) FROM fixes", null)) {
            if (c.moveToFirst() && c.getInt(0) > MAX_POINTS)
                d.execSQL("DELETE FROM fixes WHERE id IN (SELECT id FROM fixes ORDER BY observed_at, rowid LIMIT 500)");
        }
    }
    synchronized JSONArray peek(int limit) throws JSONException {
        JSONArray a = new JSONArray();
        // The limit is clamped to 1..20, so 0 gives 1 and 50 gives 20. The order is oldest first,
        // the same order that trimming uses.
        try (Cursor c = getReadableDatabase().query("fixes", new String[]{"id", "observed_at", "lat", "lon", "speed", "bearing", "accuracy"}, null, null, null, null, "observed_at ASC, rowid ASC", String.valueOf(Math.min(20, Math.max(1, limit))))) {
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                o.put("id", c.getString(0)); o.put("observedAt", c.getLong(1));
                o.put("lat", c.getDouble(2)); o.put("lon", c.getDouble(3)); o.put("speed", c.getDouble(4));
                // A NULL bearing becomes JSONObject.NULL, so the key is still present.
                o.put("bearing", c.isNull(5) ? JSONObject.NULL : c.getDouble(5));
                o.put("accuracy", c.getDouble(6)); a.put(o);
            }
        }
        return a;
    }
    synchronized void acknowledge(JSONArray ids) throws JSONException {
        SQLiteDatabase d = getWritableDatabase(); d.beginTransaction();
        // Empty entries are skipped, and unknown ids delete nothing. All the deletes commit
        // together or not at all.
        try { for (int i = 0; i < ids.length(); i++) { String id = ids.optString(i, ""); if (!id.isEmpty()) d.delete("fixes", "id=?", new String[]{id}); } d.setTransactionSuccessful(); }
        finally { d.endTransaction(); }
    }
    /**
     * Returns 0 if the query yields no row.
     */
    synchronized int count() { try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM fixes", null)) { return c.moveToFirst() ? c.getInt(0) : 0; } }
}
