/*
 * Base for the Robolectric tests, giving each test a fresh server, the app's "taxipilot"
 * preferences, granted audio and location permissions, and a receiver logging RadioService status
 * broadcasts. Robolectric doesn't run services on its own, so host() turns started and stopped
 * service intents into ServiceControllers kept in the services map. await() repeats host() until a
 * condition holds or 10 s pass. View helpers reach the activity's layout by child position, and
 * Office joins the radio server's realtime socket as the dispatcher's side.
 */
package com.dorrezo.taxipilot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorrezo.taxipilot.stubs.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays Android's and the driver page's part around the app, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
  /**
   * Forty-eight lowercase hex characters, so it matches TrackingService's token pattern.
   */
  static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef";
  StandInServer server;
  Application app;
  SharedPreferences prefs;
  MainActivity activity;
  MainActivity.NativeBridge page;
  /**
   * Keyed by service class name: one controller per class, reused for later start commands and
   * removed when destroyed.
   */
  final Map<String, ServiceController<?>> services = new HashMap<>();
  /** The radio events that RadioService broadcasts, in order, as "event|message". */
  final List<String> radio = new ArrayList<>();

  @Before public void up() throws Exception {
    server = new StandInServer();
    app = RuntimeEnvironment.getApplication();
    prefs = app.getSharedPreferences("taxipilot", 0);
    // Granted up front so TrackingService registers its listener; tests needing a denial revoke
    // these.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
    app.registerReceiver(new BroadcastReceiver() {
      // count() matches on the "event|" prefix of these entries.
      @Override public void onReceive(Context c, Intent i) { radio.add(i.getStringExtra("event") + "|" + i.getStringExtra("message")); }
    }, new IntentFilter(RadioService.EVENT_STATUS), Context.RECEIVER_NOT_EXPORTED);
  }

  @After public void down() throws Exception {
    // Services still running are destroyed so their listeners and threads don't reach into the
    // next test.
    for (ServiceController<?> service : services.values()) service.destroy();
    server.close();
  }

  void launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The page bridge is the object registered on the WebView under the name TaxiDevice, or null
    // if none is registered.
    page = (MainActivity.NativeBridge) shadowOf(web()).getJavascriptInterface("TaxiDevice");
  }

  /** Launches the app, starts a shift from the page and waits for the radio to be ready. */
  void shift() {
    launch();
    page.startShift(TOKEN);
    // startShift only issues service intents; each await pass runs host() to deliver them until a
    // script mentions "ready".
    await(() -> js().contains("\"ready\""));
  }

  /**
   * Index 0 is the top bar (title at 0, menu button at 1), and index 1 is the WebView; changing
   * the layout order breaks these helpers.
   */
  ViewGroup screen() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

  WebView web() { return (WebView) screen().getChildAt(1); }

  TextView topBar() { return (TextView) ((ViewGroup) screen().getChildAt(0)).getChildAt(0); }

  /**
   * Only the latest evaluated script is visible, and a null one reads as "".
   */
  String js() { String s = shadowOf(web()).getLastEvaluatedJavascript(); return s == null ? "" : s; }

  /** Runs what Android would: the main looper, and the services the app starts or stops. */
  void host() {
    // Idling first lets calls posted to the main looper issue their startService intents.
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      ServiceController<?> service = services.get(name);
      if (service == null) {
        // The first start for a class builds its service by reflection and runs onCreate.
        try { service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create(); }
        catch (ClassNotFoundException e) { throw new AssertionError(e); }
        services.put(name, service);
      }
      service.withIntent(intent).startCommand(0, 1);
      // A service that called stopSelf in onStartCommand, as TrackingService does for a bad token,
      // is destroyed and dropped, so services stays empty.
      if (shadowOf(service.get()).isStoppedBySelf()) services.remove(name).destroy();
    }
    // stopService intents destroy the matching controller; intents for services not running are
    // ignored.
    while ((intent = shadowOf(app).getNextStoppedService()) != null) {
      ServiceController<?> service = services.remove(intent.getComponent().getClassName());
      if (service != null) service.destroy();
    }
    // Runs anything the services posted while handling their commands.
    shadowOf(Looper.getMainLooper()).idle();
  }

  void await(BooleanSupplier condition) {
    // A 10 s wall-clock deadline; the 20 ms sleeps let worker and socket threads make progress
    // between checks.
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      host();
      if (condition.getAsBoolean()) return;
      // Fails only after the deadline, and after one last host() and check.
      assertTrue("timed out", System.currentTimeMillis() < end);
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  int count(String event) { return (int) radio.stream().filter(e -> e.startsWith(event + "|")).count(); }

  /** Opens the buttons menu from the top bar and picks a choice. */
  void menu(int choice) {
    ((ViewGroup) screen().getChildAt(0)).getChildAt(1).performClick();
    // Picks the item at this index in the dialog's list.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
  }

  boolean key(int action, int code) { return activity.dispatchKeyEvent(new KeyEvent(action, code)); }

  /** Advances the fake clock, as time passing on the device. */
  void pass(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); host(); }

  <T> T service(Class<T> type) { ServiceController<?> s = services.get(type.getName()); return s == null ? null : type.cast(s.get()); }

  /** The dispatcher's console on the radio server. */
  static final class Office extends WebSocketListener {
    /**
     * Copy-on-write lists, because OkHttp delivers messages on its own thread while the test
     * thread reads them.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<ByteString> audio = new CopyOnWriteArrayList<>();
    final WebSocket socket;

    Office() {
      // The socket opens asynchronously, and the auth message sent next is queued until it is
      // open.
      socket = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://radio-server.example/realtime").build(), this);
      socket.send("{\"type\":\"auth\",\"role\":\"office\",\"token\":\"" + "f".repeat(48) + "\"}");
    }

    @Override public void onMessage(WebSocket ws, String text) { events.add(text); }

    @Override public void onMessage(WebSocket ws, ByteString bytes) { audio.add(bytes); }

    /**
     * Any message containing the type in quotes counts, wherever it appears in the text.
     */
    boolean got(String type) { return events.stream().anyMatch(e -> e.contains("\"" + type + "\"")); }
  }
}
