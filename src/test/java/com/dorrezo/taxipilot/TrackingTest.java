/*
 * Checks TrackingService with LocationQueue: simulated fixes reach the server, a page sync request
 * or the end-of-shift sync drains the queue, and failed uploads leave fixes queued. Also covers
 * the queue's size cap, peek limits, acknowledgement handling and default field values.
 */
package com.dorrezo.taxipilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TrackingTest extends AppHost {
  static Location fix(double lat, double lon) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    return l;
  }

  void gps(Location l) { shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l); }

  @Test public void fixesDuringAShiftAreStoredAndUploaded() {
    shift();
    Location moving = fix(24.71, 46.67);
    moving.setSpeed(10f);
    gps(moving);
    await(() -> server.points.size() == 1);
    // 10 m/s arrives as 36.0, because 10 × 3.6 = 36 km/h.
    assertEquals(36.0, server.points.get(0).optDouble("speed"), 0.01);
    // A second queue on the same token writes to the store the service drains, and requestGpsSync
    // uploads it.
    new LocationQueue(app, TOKEN).append(fix(24.72, 46.68));
    page.requestGpsSync();
    await(() -> server.points.size() == 2);
    assertEquals(24.72, server.points.get(1).optDouble("lat"), 1e-9);
  }

  @Test public void endOfShiftSyncsThenStopsBothServices() {
    shift();
    gps(fix(24.71, 46.67));
    page.prepareEndShift();
    await(() -> js().contains("onNativeGpsSyncReady"));
    // The page is told only after the fix reached the server.
    assertEquals(1, server.points.size());
    page.endShift();
    host();
    // endShift stops both services and clears the saved token.
    assertTrue(services.isEmpty());
    assertEquals("", prefs.getString("token", ""));
  }

  @Test public void fixesStayQueuedWhileTheServerIsDown() throws Exception {
    shift();
    server.mock.shutdown();
    gps(fix(24.71, 46.67));
    page.prepareEndShift();
    await(() -> js().contains("onNativeGpsSyncReady"));
    // The page still gets the sync-ready call, but the fix stays queued.
    assertEquals(1, new LocationQueue(app, TOKEN).count());
  }

  @Test public void queueCapsClampsSkipsEmptyIdsAndFillsDefaults() throws Exception {
    LocationQueue queue = new LocationQueue(app, "rules");
    // 100000 rows go straight into the table, each with seven columns.
    queue.getWritableDatabase().execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 100000) "
        + "INSERT INTO fixes SELECT 'old' || i, i, 0, 0, 0, NULL, 5 FROM n");
    long before = System.currentTimeMillis();
    queue.append(fix(24.71, 46.67));
    // Appending one more trims the 500 oldest: 100001 − 500 = 99501.
    assertEquals(100_001 - 500, queue.count());
    assertEquals("old501", queue.peek(0).getJSONObject(0).getString("id"));
    // peek(0) still returns one row, and peek(50) caps at 20.
    assertEquals(1, queue.peek(0).length());
    assertEquals(20, queue.peek(50).length());
    // The empty id is ignored and only old501 is removed, leaving 99500.
    queue.acknowledge(new JSONArray().put("").put("old501"));
    assertEquals(100_001 - 501, queue.count());

    LocationQueue fresh = new LocationQueue(app, "defaults");
    fresh.append(fix(24.71, 46.67));
    JSONObject point = fresh.peek(1).getJSONObject(0);
    // A fix with no time set gets an observedAt no earlier than the test's start.
    assertTrue(point.getLong("observedAt") >= before);
    assertEquals(0.0, point.getDouble("speed"), 0);
    // With no speed, accuracy or bearing, the point carries 0, 100 and null.
    assertEquals(100.0, point.getDouble("accuracy"), 0);
    assertTrue(point.isNull("bearing"));
  }
}
