/*
 * Records GPS fixes while a valid shift token is saved in preferences, and uploads them to the
 * server's driver locations endpoint. onStartCommand checks the token, opens one LocationQueue per
 * token and registers the listener once. Each fix goes to the single worker thread, which appends
 * it and then drains the queue. FLUSH_NOW and FINAL_SYNC intents schedule the same drain on that
 * thread, and FINAL_SYNC then broadcasts SYNC_READY to this package only. onDestroy unregisters
 * the listener and stops the worker.
 */
package com.dorrezo.taxipilot;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Foreground service that records GPS fixes during a shift and uploads them. */
public final class TrackingService extends Service {
  private static final String CHANNEL = "taxipilot_gps";
  private static final int NOTIFICATION_ID = 2003;
  public static final String FLUSH_NOW = "com.dorrezo.taxipilot.gps.FLUSH_NOW";
  public static final String FINAL_SYNC = "com.dorrezo.taxipilot.gps.FINAL_SYNC";
  public static final String SYNC_READY = "com.dorrezo.taxipilot.gps.SYNC_READY";
  private static final MediaType JSON = MediaType.get("application/json");
  /**
   * One client is reused for every upload call made on the worker.
   */
  private final OkHttpClient client = new OkHttpClient();
  // One thread stores fixes and uploads them in order, off the main thread.
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private LocationManager locations;
  private LocationQueue queue;
  /**
   * Stays empty until a valid start, then compared with the saved token to detect a new shift.
   */
  private String token = "";
  /**
   * Guards requestLocationUpdates so repeated start commands register the listener only once, and
   * tells onDestroy whether there is a registration to remove.
   */
  private boolean tracking = false;

  private final LocationListener listener = location -> {
    // Fixes arrive on the main looper, so the queue and token are read here, before the hop to the
    // worker, and each fix is stored and sent under the shift current when it arrived.
    LocationQueue q = queue;
    String bearer = token;
    worker.execute(() -> { q.append(location); upload(q, bearer); });
  };

  @Override public void onCreate() {
    super.onCreate();
    NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "TaxiPilot — GPS", NotificationManager.IMPORTANCE_LOW));
    // Called in onCreate, before any start command is handled.
    startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL)
      .setContentTitle("TaxiPilot — تتبع الشفت")
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setOngoing(true)
      .build());
    locations = (LocationManager) getSystemService(LOCATION_SERVICE);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String saved = getSharedPreferences("taxipilot", MODE_PRIVATE).getString("token", "");
    // A missing token reads as "", which fails the 48-hex-character pattern, so the service stops
    // and START_NOT_STICKY keeps the system from restarting it.
    if (saved == null || !saved.matches("[a-fA-F0-9]{48}")) { stopSelf(); return START_NOT_STICKY; }
    // Each shift token keeps its fixes in its own queue.
    if (!saved.equals(token)) { token = saved; queue = new LocationQueue(this, saved); }
    // Without fine location permission no listener is registered, but flushes and syncs still run;
    // a later start with the permission granted registers it, because tracking is still false.
    if (!tracking && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      // At least 5 s and 10 m between fixes, with callbacks delivered on the main looper.
      locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 10f, listener, Looper.getMainLooper());
      tracking = true;
    }
    // A sticky restart brings a null intent, which only re-checks the token and listener.
    String action = intent == null ? null : intent.getAction();
    LocationQueue q = queue;
    String bearer = token;
    // The worker is single-threaded, so this drain runs after every append already queued before
    // it.
    if (FLUSH_NOW.equals(action)) worker.execute(() -> upload(q, bearer));
    else if (FINAL_SYNC.equals(action)) worker.execute(() -> {
      upload(q, bearer);
      // The page is told once the upload ends, whether or not the server took every fix.
      sendBroadcast(new Intent(SYNC_READY).setPackage(getPackageName()));
    });
    // START_STICKY lets the system restart the service with a null intent.
    return START_STICKY;
  }

  /** Uploads queued fixes in batches of 20 while the server acknowledges them; a failure keeps them queued. */
  private void upload(LocationQueue q, String bearer) {
    try {
      while (true) {
        // peek only reads; rows leave the queue only through acknowledge, so a failed request
        // sends the same batch again next time.
        JSONArray points = q.peek(20);
        if (points.length() == 0) return;
        JSONObject body = new JSONObject().put("points", points);
        Request request = new Request.Builder().url(BuildConfig.SERVER_ORIGIN + "/api/driver/locations")
          .header("Authorization", "Bearer " + bearer)
          .post(RequestBody.create(body.toString(), JSON))
          .build();
        try (Response response = client.newCall(request).execute()) {
          // A non-2xx reply ends this drain, and the fixes wait for the next fix or flush.
          if (!response.isSuccessful()) return;
          JSONArray acknowledged = new JSONObject(response.body().string()).optJSONArray("acknowledged");
          // Stopping when nothing is acknowledged keeps the loop from resending the same batch
          // forever.
          if (acknowledged == null || acknowledged.length() == 0) return;
          // With 45 fixes queued and each batch fully acknowledged, the loop sends 20, 20, then 5,
          // and the next peek is empty.
          q.acknowledge(acknowledged);
        }
      }
    } catch (Exception e) {
      // Covers network errors and a reply body that isn't JSON.
      Log.w("TaxiPilotGps", "upload failed; fixes stay queued", e);
    }
  }

  @Override public void onDestroy() {
    // removeUpdates runs only when the listener was registered.
    if (tracking) { locations.removeUpdates(listener); tracking = false; }
    // shutdownNow interrupts a running upload and discards tasks that have not started.
    worker.shutdownNow();
    super.onDestroy();
  }

  /**
   * Started only; binding returns no interface.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
