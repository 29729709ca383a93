/*
 * Runs as a foreground service that keeps one NativeRadio alive and turns several inputs into
 * push-to-talk start and stop calls. Those inputs are permission-guarded in-app broadcasts, vendor
 * hardware broadcasts, a media session for headset and volume keys, and the notification button,
 * which comes back through onStartCommand. Every input funnels into beginPtt and endPtt, which
 * share pttHeld, the wake lock and two handler timeouts, and which refresh the notification.
 * onCreate builds the notification, radio, receivers and network callback; each onStartCommand
 * rechecks the stored token, re-reads preference toggles and starts the radio.
 */
package com.dorrezo.taxipilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Locale;

/** Foreground service that owns the radio connection and push-to-talk. */
public final class RadioService extends Service {
  private static final String CHANNEL = "taxipilot_radio";
  private static final int NOTIFICATION_ID = 2002;
  /**
   * Upper bound on one transmission: pttTimeout fires after this long, and the wake lock is taken
   * for this plus 1,500 ms so it outlasts the timeout.
   */
  private static final long MAX_PTT_HOLD_MS = 60_000L;
  /**
   * Permission a sender must hold for the controls receiver to accept its broadcast.
   */
  private static final String PERMISSION = "com.dorrezo.taxipilot.ur5trial.permission.RADIO_CONTROL";
  /**
   * Exclusive upper limit on the gap between two media clicks that count as a double press; the
   * 140 ms lower limit is in handleMediaVolumeClick.
   */
  private static final long DOUBLE_PRESS_WINDOW_MS = 900L;
  /**
   * Actions the notification button sends to onStartCommand: TOGGLE flips transmission, STOP only
   * ends it.
   */
  public static final String ACTION_LOCKSCREEN_TOGGLE = "com.dorrezo.taxipilot.ur5trial.radio.LOCKSCREEN_TOGGLE";
  public static final String ACTION_LOCKSCREEN_STOP = "com.dorrezo.taxipilot.ur5trial.radio.LOCKSCREEN_STOP";
  /**
   * Actions accepted by the controls receiver, whose senders must hold PERMISSION.
   */
  public static final String PTT_DOWN = "com.dorrezo.taxipilot.ur5trial.radio.PTT_DOWN";
  public static final String PTT_UP = "com.dorrezo.taxipilot.ur5trial.radio.PTT_UP";
  public static final String STATUS_AVAILABLE = "com.dorrezo.taxipilot.ur5trial.radio.STATUS_AVAILABLE";
  public static final String STATUS_BUSY = "com.dorrezo.taxipilot.ur5trial.radio.STATUS_BUSY";
  /**
   * Action of the broadcast that carries each radio event to this app's own package, with event
   * and message extras.
   */
  public static final String EVENT_STATUS = "com.dorrezo.taxipilot.ur5trial.radio.EVENT_STATUS";
  private NativeRadio radio;
  private PowerManager.WakeLock talkingWakeLock;
  private ConnectivityManager connectivity;
  private Network currentDefaultNetwork;
  private ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Track whether each receiver is registered, so unregisterReceiver, which throws for an
   * unregistered receiver, is only called when needed.
   */
  private boolean controlsRegistered = false;
  private boolean hardwareRegistered = false;
  /**
   * Single transmission state; beginPtt and endPtt check it first, so repeated starts or stops do
   * nothing.
   */
  private boolean pttHeld = false;
  private boolean volumeToggleEnabled = false;
  private NotificationManager notificationManager;
  /**
   * elapsedRealtime of a first media click still waiting for its partner, 0 when none is pending.
   */
  private long lastVolumePressAt = 0L;
  /**
   * Time of the click that last started or stopped transmission, used to ignore a stop click that
   * follows too quickly.
   */
  private long lastMediaClickAt = 0L;
  private long lastStatusEventAt = 0L;
  private String lastStatusValue = "";
  /**
   * Ends a transmission started by media keys after 30 s, but only while the media toggle is still
   * on.
   */
  private final Runnable mediaPttAutoStop = () -> { if (volumeToggleEnabled && pttHeld) endPtt(); };
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * General release that runs MAX_PTT_HOLD_MS after any start, whatever its source.
   */
  private final Runnable pttTimeout = () -> {
    if (pttHeld) {
      Log.w("TaxiPilotRadio", "PTT safety timeout: releasing stuck button");
      endPtt();
    }
  };

  private MediaSession volumeMediaSession;

  /**
   * Overwrites the stored last key event and its wall-clock time, so only the most recent media
   * input can be inspected later.
   */
  private void recordKeyDiagnostic(String event) {
    getSharedPreferences("taxipilot", MODE_PRIVATE).edit()
      .putString("media_last_event", event)
      .putLong("media_last_event_at", System.currentTimeMillis())
      .apply();
    Log.i("TaxiPilotRadio", "Media key: " + event);
  }

  private boolean mediaVolumeRequested() {
    return getSharedPreferences("taxipilot", MODE_PRIVATE).getBoolean("ptt_media_volume_toggle", false);
  }

  /**
   * Brings the media session in line with the ptt_media_volume_toggle preference and does nothing
   * when the state already matches; disabling also cancels the media auto-stop.
   */
  private void refreshVolumeMediaSession() {
    boolean shouldEnable = mediaVolumeRequested();
    if (shouldEnable == volumeToggleEnabled) return;
    if (!shouldEnable) {
      volumeToggleEnabled = false;
      mainHandler.removeCallbacks(mediaPttAutoStop);
      if (volumeMediaSession != null) {
        volumeMediaSession.setActive(false);
        volumeMediaSession.release();
        volumeMediaSession = null;
      }
      recordKeyDiagnostic("MediaSession off");
      return;
    }
    try {
      volumeMediaSession = new MediaSession(this, "TaxiPilot-LockscreenVolume");
      volumeMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
      volumeMediaSession.setCallback(new MediaSession.Callback() {
        @Override public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
          KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
          // Only the first down event of a press counts; key-up, auto-repeat and other key codes
          // fall through to the default handling.
          if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_HEADSETHOOK || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
              recordKeyDiagnostic("headset:" + key);
              // Posting to the main handler stamps the click with elapsedRealtime and keeps every
              // PTT state change on the main thread.
              mainHandler.post(() -> handleMediaVolumeClick(SystemClock.elapsedRealtime()));
              return true;
            }
          }
          return super.onMediaButtonEvent(mediaButtonIntent);
        }
      }, mainHandler);
      volumeMediaSession.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE)
        .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
        .build());
      // Remote playback makes volume key presses arrive here as relative adjustments on a 0 to 10
      // scale starting at 5; only positive directions, that is volume up, count as clicks.
      volumeMediaSession.setPlaybackToRemote(new VolumeProvider(VolumeProvider.VOLUME_CONTROL_RELATIVE, 10, 5) {
        @Override public void onAdjustVolume(int direction) {
          if (direction <= 0) return;
          recordKeyDiagnostic("volume-up:" + direction);
          mainHandler.post(() -> handleMediaVolumeClick(SystemClock.elapsedRealtime()));
        }
      });
      volumeMediaSession.setActive(true);
      volumeToggleEnabled = true;
      recordKeyDiagnostic("MediaSession ON");
    } catch (Exception e) {
      volumeToggleEnabled = false;
      Log.e("TaxiPilotRadio", "MediaSession unavailable", e);
      if (volumeMediaSession != null) { volumeMediaSession.release(); volumeMediaSession = null; }
    }
  }

  /**
   * While transmitting, a click ends transmission unless it comes within 550 ms of the last start
   * or stop. Otherwise a click 140 to 900 ms (exclusive) after a stored first press starts it, and
   * any other click becomes the new first press. Example: clicks at 10,000 and 10,400 start PTT
   * (gap 400); 10,000 then 10,050 (gap 50), or 10,000 then 11,000 (gap 1,000), only store the
   * second time.
   */
  private void handleMediaVolumeClick(long time) {
    if (!volumeToggleEnabled) return;
    if (pttHeld) {
      if (time - lastMediaClickAt < 550) return;
      lastMediaClickAt = time;
      endPtt();
      recordKeyDiagnostic("PTT stopped by media");
    } else if (lastVolumePressAt > 0 && time - lastVolumePressAt > 140 && time - lastVolumePressAt < DOUBLE_PRESS_WINDOW_MS) {
      // Clearing the stored first press makes a third click begin a new pair rather than pair with
      // the second.
      lastVolumePressAt = 0;
      lastMediaClickAt = time;
      beginPtt();
      // beginPtt refuses when the radio is not ready, so the auto-stop is armed only if
      // transmission really began.
      if (pttHeld) {
        mainHandler.removeCallbacks(mediaPttAutoStop);
        mainHandler.postDelayed(mediaPttAutoStop, 30_000L);
        recordKeyDiagnostic("PTT started by media");
      }
    } else {
      lastVolumePressAt = time;
    }
  }

  /**
   * Starts only once and only with a ready radio: sets pttHeld, takes the wake lock, re-arms the
   * safety timeout from now, tells the radio and switches the notification button to STOP.
   */
  private void beginPtt() {
    if (pttHeld || radio == null || !radio.isReady()) return;
    pttHeld = true;
    // The lock is not reference counted, so a lock already held is left alone; the 61,500 ms
    // timeout frees it even if endPtt never runs.
    if (talkingWakeLock != null && !talkingWakeLock.isHeld()) talkingWakeLock.acquire(MAX_PTT_HOLD_MS + 1_500);
    mainHandler.removeCallbacks(pttTimeout);
    mainHandler.postDelayed(pttTimeout, MAX_PTT_HOLD_MS);
    radio.beginTalk();
    updateRadioNotification();
  }

  /**
   * Reverses beginPtt and does nothing when no transmission is held, so every stop source can call
   * it; both timeouts are cancelled so neither fires against a later transmission.
   */
  private void endPtt() {
    if (!pttHeld) return;
    pttHeld = false;
    mainHandler.removeCallbacks(pttTimeout);
    if (radio != null) radio.endTalk();
    mainHandler.removeCallbacks(mediaPttAutoStop);
    updateRadioNotification();
    if (talkingWakeLock != null && talkingWakeLock.isHeld()) {
      talkingWakeLock.release();
    }
  }

  // Vendor PTT broadcast actions handled by the hardware receiver.
  private static final String[] OEM_PTT_DOWN = {
    "android.intent.action.PTT.down", "android.intent.action.ptt.down","android.intent.action.ptt2.down", "com.sonim.intent.action.PTT_KEY_DOWN", "com.kyocera.intent.action.PTT.down", "com.ruggear.intent.action.PTT.down",
    "com.ainemo.intent.action.PTT.down", "com.kodiak.intent.action.PTT.down", "com.einnova.pttkeyevent.down", "com.zello.ptt.down"
  };
  /**
   * Release counterparts of OEM_PTT_DOWN; both arrays together form the hardware receiver's
   * filter.
   */
  private static final String[] OEM_PTT_UP = {
    "android.intent.action.PTT.up", "android.intent.action.ptt.up","android.intent.action.ptt2.up", "com.sonim.intent.action.PTT_KEY_UP", "com.kyocera.intent.action.PTT.up", "com.ruggear.intent.action.PTT.up",
    "com.ainemo.intent.action.PTT.up", "com.kodiak.intent.action.PTT.up", "com.einnova.pttkeyevent.up", "com.zello.ptt.up"
  };

  /**
   * A fixed locale for lowercasing keeps the substring match independent of the device language.
   */
  private boolean isUr5Handset() {
    String fingerprint = (Build.MODEL + " " + Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.US);
    return fingerprint.contains("siyata") || fingerprint.contains("ur5");
  }

  private boolean legacyHardwareAllowed() {
    SharedPreferences p = getSharedPreferences("taxipilot", MODE_PRIVATE);
    // On a UR5 handset hardware PTT is on unless the user disabled it;
    // other devices need an explicit opt-in to process vendor broadcasts.
    return (isUr5Handset() && !p.getBoolean("ur5_ptt_disabled", false))
      || p.getBoolean("ptt_legacy_broadcasts", false);
  }

  /**
   * Registers or unregisters hardwareControls only when legacyHardwareAllowed differs from the
   * current registration, so repeated calls from onCreate and onStartCommand change nothing.
   */
  private void refreshHardwareReceiver() {
    boolean enabled = legacyHardwareAllowed();
    if (enabled == hardwareRegistered) return;
    if (!enabled) {
      unregisterReceiver(hardwareControls);
      hardwareRegistered = false;
      return;
    }
    IntentFilter hardwareFilter = new IntentFilter();
    for (String action : OEM_PTT_DOWN) hardwareFilter.addAction(action);
    for (String action : OEM_PTT_UP) hardwareFilter.addAction(action);
    // From API 33 a runtime receiver must declare whether it is exported; this one is, because the
    // vendor actions come from outside the app.
    if (Build.VERSION.SDK_INT >= 33) {
      registerReceiver(hardwareControls, hardwareFilter, Context.RECEIVER_EXPORTED);
    } else {
      registerReceiver(hardwareControls, hardwareFilter);
    }
    hardwareRegistered = true;
    Log.w("TaxiPilotRadio", "Legacy vendor PTT broadcasts enabled; use only on a managed dedicated radio");
  }

  private final BroadcastReceiver hardwareControls = new BroadcastReceiver() {
    @Override public void onReceive(Context ctx, Intent intent) {
      // Preferences are rechecked per event because the receiver stays registered until the next
      // refresh.
      if (!legacyHardwareAllowed() || radio == null) return;
      // Vendor actions arrive on an exported receiver; where the sender is
      // known, only the system UID is accepted.
      if (Build.VERSION.SDK_INT >= 34 && getSentFromUid() != Process.SYSTEM_UID) return;
      String action = intent.getAction();
      if (action == null) return;
      // The last hardware action and its wall-clock time are kept for diagnostics, overwriting
      // earlier ones.
      getSharedPreferences("taxipilot", MODE_PRIVATE).edit()
        .putString("ur5_last_ptt_action", action)
        .putLong("ur5_last_ptt_at", System.currentTimeMillis())
        .apply();
      Log.i("TaxiPilotUR5", "Hardware PTT event=" + action);
      for (String downAction : OEM_PTT_DOWN) if (downAction.equals(action)) { beginPtt(); return; }
      for (String upAction : OEM_PTT_UP) if (upAction.equals(action)) { endPtt(); return; }
    }
  };

  private final BroadcastReceiver controls = new BroadcastReceiver() {
    @Override public void onReceive(Context ctx, Intent intent) {
      // Events that arrive before the radio exists or after onDestroy clears it are dropped.
      if (radio == null) return;
      String action = intent.getAction();
      if (PTT_DOWN.equals(action)) beginPtt();
      else if (PTT_UP.equals(action)) endPtt();
      else if (STATUS_AVAILABLE.equals(action) || STATUS_BUSY.equals(action)) {
        String desired = STATUS_AVAILABLE.equals(action) ? "available" : "busy";
        long time = SystemClock.elapsedRealtime();
        // Drop a repeat of the same status within 700 ms.
        if (desired.equals(lastStatusValue) && time - lastStatusEventAt < 700) return;
        lastStatusValue = desired;
        lastStatusEventAt = time;
        // The optional source extra is stored with the status, and "device" is written when it is
        // absent.
        String source = intent.getStringExtra("source");
        getSharedPreferences("taxipilot", MODE_PRIVATE).edit()
          .putString("ur5_last_status_event", desired + " (" + (source == null ? "device" : source) + ")")
          .putLong("ur5_last_status_at", System.currentTimeMillis())
          .apply();
        radio.setVehicleStatus(desired);
      }
    }
  };

  /**
   * Order matters: the notification is built while radio is still null so updateRadioNotification
   * calls startForeground, and the radio is created before the receivers and network callback that
   * forward to it.
   */
  @Override public void onCreate() {
    super.onCreate();
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    if (pm != null) {
      talkingWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TaxiPilotPro:PTT");
      // Non-counting mode means a single release undoes any number of acquires.
      talkingWakeLock.setReferenceCounted(false);
    }
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, "TaxiPilot — اللاسلكي", NotificationManager.IMPORTANCE_LOW));
    updateRadioNotification();
    radio = new NativeRadio(this, (event, message) -> {
      // An error or disconnect ends any transmission, so pttHeld, the wake lock and the
      // notification leave the talking state.
      if ("error".equals(event) || "disconnected".equals(event)) endPtt();
      Intent status = new Intent(EVENT_STATUS);
      // Keep radio status broadcasts inside this app.
      status.setPackage(getPackageName());
      status.putExtra("event", event);
      status.putExtra("message", message);
      sendBroadcast(status);
    });
    IntentFilter filter = new IntentFilter();
    filter.addAction(PTT_DOWN);
    filter.addAction(PTT_UP);
    filter.addAction(STATUS_AVAILABLE);
    filter.addAction(STATUS_BUSY);
    // Not exported on API 33 and above, so only this app's broadcasts can reach it; on older
    // versions the permission is the gate.
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(controls, filter, PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(controls, filter, PERMISSION, null);
    controlsRegistered = true;
    refreshHardwareReceiver();

    // Tell the radio when the default network appears or changes so it can reconnect.
    connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (connectivity != null) {
      networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
          // The first network seen counts as available rather than changed; a different network
          // later counts as a change, and the same one again as available.
          boolean changed = currentDefaultNetwork != null && !currentDefaultNetwork.equals(network);
          currentDefaultNetwork = network;
          if (radio != null) {
            if (changed) radio.onNetworkChanged();
            else radio.onNetworkAvailable();
          }
        }
      };
      // If registration fails, the radio gets no network hints but the service keeps running.
      try { connectivity.registerDefaultNetworkCallback(networkCallback); }
      catch (Exception e) { Log.w("TaxiPilotRadio", "network callback unavailable", e); }
    }
  }

  /**
   * Rebuilds the ongoing notification for the current pttHeld state; title, text and button label
   * switch, and the button's service intent carries STOP while talking and TOGGLE otherwise.
   */
  private void updateRadioNotification() {
    if (notificationManager == null) return;
    Intent open = new Intent(this, MainActivity.class);
    PendingIntent launch = PendingIntent.getActivity(
      this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    String action = pttHeld ? ACTION_LOCKSCREEN_STOP : ACTION_LOCKSCREEN_TOGGLE;
    Intent control = new Intent(this, RadioService.class).setAction(action);
    PendingIntent button = PendingIntent.getService(this, 8, control, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Public visibility shows the notification and its button on the lock screen, and ongoing
    // keeps it from being swiped away.
    final Notification notification = new Notification.Builder(this, CHANNEL)
      .setContentTitle(pttHeld ? "🎙 TaxiPilot — جار محاولة الإرسال" : "TaxiPilot — لاسلكي الشفت")
      .setContentText(pttHeld ? "اضغط لإيقاف الإرسال" : "من شاشة القفل: اضغط زر الإشعار للتحدث")
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setCategory(Notification.CATEGORY_SERVICE)
      .setOngoing(true)
      .setSmallIcon(android.R.drawable.stat_sys_phone_call)
      .setContentIntent(launch)
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_btn_speak_now,
        pttHeld ? "⏹ إيقاف الإرسال" : "🎙 ابدأ التحدث", button).build())
      .build();
    // radio is still null when onCreate calls this, so startForeground runs there; once the radio
    // exists, updates repost under the same id.
    if (radio == null) startForeground(NOTIFICATION_ID, notification);
    else notificationManager.notify(NOTIFICATION_ID, notification);
  }

  /**
   * Each start needs a stored token of exactly 48 hex digits, or the service stops and asks not to
   * be restarted; the refreshes apply preference changes made since the last start.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String token = getSharedPreferences("taxipilot", MODE_PRIVATE).getString("token", "");
    if (token == null || !token.matches("[a-fA-F0-9]{48}")) { stopSelf(); return START_NOT_STICKY; }
    refreshHardwareReceiver();
    refreshVolumeMediaSession();
    radio.start(token);
    String action = intent == null ? null : intent.getAction();
    // The toggle comes from the notification button, and beginPtt still refuses if the radio is
    // not ready.
    if (ACTION_LOCKSCREEN_TOGGLE.equals(action)) {
      if (pttHeld) endPtt();
      else beginPtt();
    } else if (ACTION_LOCKSCREEN_STOP.equals(action)) {
      endPtt();
    }
    // A restart by the system delivers a null intent, so transmission does not resume by itself.
    return START_STICKY;
  }

  /**
   * endPtt runs first while radio is set so endTalk reaches it; the radio is destroyed last, after
   * every path that could call it is removed.
   */
  @Override public void onDestroy() {
    endPtt();
    mainHandler.removeCallbacks(pttTimeout);
    mainHandler.removeCallbacks(mediaPttAutoStop);
    volumeToggleEnabled = false;
    if (volumeMediaSession != null) {
      volumeMediaSession.setActive(false);
      volumeMediaSession.release();
      volumeMediaSession = null;
    }
    if (connectivity != null && networkCallback != null) {
      // Errors here are ignored so the rest of teardown still runs.
      try { connectivity.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
    }
    if (hardwareRegistered) { unregisterReceiver(hardwareControls); hardwareRegistered = false; }
    if (controlsRegistered) { unregisterReceiver(controls); controlsRegistered = false; }
    if (radio != null) { radio.destroy(); radio = null; }
    super.onDestroy();
  }

  /**
   * Binding returns null; callers use start intents and broadcasts instead.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
