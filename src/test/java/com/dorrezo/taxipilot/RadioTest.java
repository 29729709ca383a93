/*
 * Drives RadioService end to end against the server: shift start, reconnect timing, talk from the
 * page, half-duplex playback, hardware keys, the buttons menu, vendor broadcasts, the volume
 * session, the notification button and the page microphone. Most tests start a shift, connect an
 * Office socket for the dispatcher's side and poll with await.
 */
package com.dorrezo.taxipilot;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.VolumeProvider;
import android.net.ConnectivityManager;
import android.util.Base64;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.ByteString;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

public class RadioTest extends AppHost {
  @Test public void startShiftKeepsValidTokenAndStartsBothServices() {
    launch();
    // The test expects this uppercase 48-character token to be refused: no service starts and no
    // token is saved.
    page.startShift("ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789");
    host();
    assertTrue(services.isEmpty());
    assertEquals("", prefs.getString("token", ""));
    page.startShift(TOKEN);
    await(() -> js().contains("window.onTaxiRadioEvent(\"ready\""));
    assertEquals(TOKEN, prefs.getString("token", ""));
    // A valid token starts both services and is kept in preferences.
    assertTrue(service(RadioService.class) != null && service(TrackingService.class) != null);
  }

  @Test public void radioComesBackAfterTheServerDropsIt() {
    shift();
    // The server closes every connection, producing one disconnected event.
    server.dropAll();
    await(() -> count("disconnected") == 1);
    // Still one ready after 900 ms and a second by 1600 ms, so the reconnect falls due in between.
    pass(900);
    assertEquals(1, count("ready"));
    pass(700);
    await(() -> count("ready") == 2);
  }

  @Test public void reconnectBacksOffWhileTheServerIsDownAndNotOnANewNetwork() throws Exception {
    shift();
    for (ConnectivityManager.NetworkCallback callback : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
      // Two networks coming up are expected to reconnect without waiting out the backoff, giving
      // at least a second ready.
      callback.onAvailable(ShadowNetwork.newInstance(7));
      callback.onAvailable(ShadowNetwork.newInstance(8));
    }
    await(() -> count("ready") >= 2);
    // From here the server refuses connections, so each retry adds one disconnected event.
    server.mock.shutdown();
    await(() -> count("disconnected") == 2);
    int failed = count("disconnected");
    // The first retry comes within 1600 ms.
    pass(1_600);
    await(() -> count("disconnected") == failed + 1);
    pass(1_600);
    // The real-time sleep lets a connect attempt on another thread fail and report before the
    // check, proving no second retry happened within 1600 ms.
    Thread.sleep(300);
    host();
    assertEquals(failed + 1, count("disconnected"));
    pass(1_000);
    // Another 1000 ms brings the second retry, so its delay grew to more than 1600 ms and at most
    // 2600 ms.
    await(() -> count("disconnected") == failed + 2);
  }

  @Test public void talkFromThePageSendsOpusToTheOffice() {
    shift();
    Office office = new Office();
    await(() -> office.got("ready"));
    page.startRadioTalk();
    await(() -> office.got("ptt-incoming") && office.audio.size() >= 3);
    ByteString frame = office.audio.get(0);
    // Each binary frame starts with the 3-byte "TPO" marker followed by one Opus packet.
    assertEquals("TPO", frame.substring(0, 3).utf8());
    byte[] opus = frame.substring(3).toByteArray();
    try {
      // Decoding at 16 kHz mono must yield 320 samples, which is 20 ms per packet.
      assertEquals(320, new OpusDecoder(16000, 1).decode(opus, 0, opus.length, new short[320], 0, 320, false));
    } catch (Exception e) { throw new AssertionError(e); }
    page.stopRadioTalk();
    await(() -> office.got("ptt-ended"));
  }

  @Test public void officeSpeakingAgainAtOnceReleasesTheOldSpeaker() {
    List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    // Records the AudioTrack used for each write.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
    shift();
    Office office = new Office();
    await(() -> office.got("ready"));
    office.socket.send("{\"type\":\"ptt-start\"}");
    await(() -> count("receiving") == 1);
    office.socket.send(ByteString.of((byte) 0xFF));
    await(() -> tracks.size() == 1);
    office.socket.send("{\"type\":\"ptt-end\"}");
    // End and start are sent back to back, with no audio between them.
    office.socket.send("{\"type\":\"ptt-start\"}");
    await(() -> count("receiving") == 2);
    for (int i = 0; i < 10; i++) office.socket.send(ByteString.of((byte) 0xFF));
    // Ten writes land on a new track, and the first track has been released.
    await(() -> tracks.size() == 11 && tracks.get(0).getState() == AudioTrack.STATE_UNINITIALIZED);
    // None of the later writes reused the released track.
    assertFalse(tracks.subList(1, 11).contains(tracks.get(0)));
  }

  @Test public void talkIsDeniedWhileTheOfficeHoldsTheFloor() {
    Office office = new Office();
    await(() -> office.got("ready"));
    // The office takes the floor before the driver's shift starts.
    office.socket.send("{\"type\":\"ptt-start\"}");
    await(() -> office.got("ptt-granted"));
    shift();
    page.startRadioTalk();
    // The driver's talk is refused with this error event, and nothing reaches the office.
    await(() -> radio.contains("error|floor taken"));
    assertFalse(office.got("ptt-incoming"));
  }

  @Test public void officeAudioPlaysAndIsDroppedWhileTheDriverTalks() {
    List<byte[]> played = new CopyOnWriteArrayList<>();
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
    shift();
    Office office = new Office();
    await(() -> office.got("ready"));
    office.socket.send("{\"type\":\"ptt-start\"}");
    await(() -> count("receiving") == 1);
    // 16 kHz behind the 'TP' 0x10 header, then raw 8 kHz, where each sample is played twice.
    office.socket.send(ByteString.of((byte) 'T', (byte) 'P', (byte) 0x10, (byte) 0xFF, (byte) 0x00));
    // The lengths show each input byte becoming one 16-bit sample: 2 bytes after the header give 4
    // bytes, and 2 raw bytes give 8 because each sample is written twice.
    office.socket.send(ByteString.of((byte) 0x00, (byte) 0x80));
    await(() -> played.size() == 2);
    assertArrayEquals(new byte[]{0, 0, (byte) 0x84, (byte) 0x82}, played.get(0));
    assertArrayEquals(new byte[]{(byte) 0x84, (byte) 0x82, (byte) 0x84, (byte) 0x82, 0x7c, 0x7d, 0x7c, 0x7d}, played.get(1));
    // Half-duplex: no talk while the office speaks, and no office audio while the driver talks.
    page.startRadioTalk();
    // Talking while the office speaks is refused with an error event carrying the app's message.
    await(() -> radio.contains("error|المكتب يتحدث الآن"));
    office.socket.send("{\"type\":\"ptt-end\"}");
    // ptt-end is expected to bring a second idle event.
    await(() -> count("idle") == 2);
    page.startRadioTalk();
    await(() -> office.got("ptt-incoming"));
    office.socket.send(ByteString.of((byte) 0x00));
    pass(300);
    // Office audio sent while the driver talks is not played, so the count stays at 2.
    assertEquals(2, played.size());
  }

  @Test public void hardwareKeysTalkAndSetTheVehicleStatus() {
    shift();
    Office office = new Office();
    await(() -> office.got("ready"));
    // With no keys saved, 133 talks, 132 sets busy and 131 sets available.
    assertTrue(key(ACTION_DOWN, 133));
    await(() -> office.got("ptt-incoming"));
    key(ACTION_UP, 133);
    await(() -> office.got("ptt-ended"));
    key(ACTION_DOWN, 132);
    // The page's status is set by script at once, before the server confirms it.
    assertTrue(js().contains("currentStatus") && js().contains("مشغول"));
    await(() -> "busy".equals(server.statuses.get(TOKEN)));
    key(ACTION_DOWN, 131);
    await(() -> "available".equals(server.statuses.get(TOKEN)));
  }

  @Test public void buttonsMenuCapturesKeysAndShowsDiagnostics() {
    shift();
    Office office = new Office();
    await(() -> office.got("ready"));
    menu(0);
    // Choice 0 captures the next key as the PTT key, and the press is consumed.
    assertTrue(key(ACTION_DOWN, 27));
    assertEquals(27, prefs.getInt("key_ptt", 0));
    menu(2);
    // Choice 2 saves 50 as the busy key.
    key(ACTION_DOWN, 50);
    menu(3);
    key(ACTION_DOWN, 60);
    menu(1);
    key(ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK);
    // Back interrupts the capture and leaves the top bar title without its suffix.
    assertEquals("🚕 TaxiPilot", topBar().getText().toString());
    key(ACTION_DOWN, 61);
    assertEquals(50, prefs.getInt("key_busy", 0));
    // Neither 60 nor 61 ends up saved as the available key.
    assertFalse(prefs.contains("key_available"));
    key(ACTION_DOWN, 27);
    await(() -> office.got("ptt-incoming"));
    key(ACTION_UP, 27);
    key(ACTION_DOWN, 50);
    await(() -> "busy".equals(server.statuses.get(TOKEN)));
    menu(7);
    String diagnostics = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    // The diagnostics dialog names the last status and its source.
    assertTrue(diagnostics, diagnostics.contains("busy (activity)"));
  }

  @Test public void vendorPttBroadcastsTalkOnceEnabled() {
    shift();
    Office office = new Office();
    await(() -> office.got("ready"));
    // No vendor receiver exists until choice 4 is confirmed.
    assertNull(vendorReceiver());
    menu(4);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host();
    BroadcastReceiver receiver = vendorReceiver();
    vendor(receiver, "com.sonim.intent.action.PTT_KEY_DOWN", 10_123);
    // A broadcast from an app uid is ignored and records no PTT action.
    assertFalse(prefs.contains("ur5_last_ptt_action"));
    vendor(receiver, "com.sonim.intent.action.PTT_KEY_DOWN", android.os.Process.SYSTEM_UID);
    // The same action sent from the system uid starts a talk.
    await(() -> office.got("ptt-incoming"));
    vendor(receiver, "com.sonim.intent.action.PTT_KEY_UP", android.os.Process.SYSTEM_UID);
    await(() -> office.got("ptt-ended"));
  }

  @Test public void vendorPttIsOnByDefaultOnAUr5() {
    // With this device model, the receiver is registered at shift start without the menu step.
    ShadowBuild.setModel("UR5");
    shift();
    assertNotNull(vendorReceiver());
  }

  private BroadcastReceiver vendorReceiver() {
    for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
      if (w.intentFilter.hasAction("com.sonim.intent.action.PTT_KEY_DOWN")) return w.broadcastReceiver;
    return null;
  }

  /** Delivers a vendor broadcast as Android would, from the given sender uid. */
  private void vendor(BroadcastReceiver receiver, String action, int uid) {
    // The pending result carries the uid that the receiver reads as the sender.
    receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, false, null, 0, 0, uid, "android"));
    receiver.onReceive(app, new Intent(action));
    host();
  }

  @Test public void volumeDoublePressTalksAndOnePressStops() {
    // Volume up is made the PTT key before choice 6 enables the volume session.
    prefs.edit().putInt("key_ptt", android.view.KeyEvent.KEYCODE_VOLUME_UP).apply();
    shift();
    Office office = new Office();
    await(() -> office.got("ready"));
    menu(6);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host();
    // Reaches the session's volume provider by reflection, to simulate hardware volume presses.
    VolumeProvider volume = ReflectionHelpers.getField(ReflectionHelpers.getField(service(RadioService.class), "volumeMediaSession"), "mVolumeProvider");
    volume.onAdjustVolume(1);
    pass(300);
    // Two presses 300 ms apart start a talk.
    volume.onAdjustVolume(1);
    await(() -> office.got("ptt-incoming"));
    pass(600);
    // One later press stops it.
    volume.onAdjustVolume(1);
    await(() -> office.got("ptt-ended"));
    office.events.clear();
    volume.onAdjustVolume(1);
    pass(300);
    volume.onAdjustVolume(1);
    await(() -> office.got("ptt-incoming"));
    // A talk started this way ends within 30 s of fake time, while a talk from the page stays up
    // past 59 s.
    pass(30_000);
    await(() -> office.got("ptt-ended"));
    assertTrue(prefs.getString("media_last_event", "").contains("media"));
  }

  @Test public void notificationButtonStartsAndStopsTalk() throws Exception {
    shift();
    Office office = new Office();
    await(() -> office.got("ready"));
    tap();
    await(() -> office.got("ptt-incoming"));
    tap();
    await(() -> office.got("ptt-ended"));
  }

  private void tap() throws Exception {
    // The radio notification uses id 2002, and its first action toggles talking.
    Notification n = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(2002);
    n.actions[0].actionIntent.send();
    host();
  }

  @Test public void heldPttIsReleasedAfterSixtySeconds() {
    shift();
    Office office = new Office();
    await(() -> office.got("ready"));
    page.startRadioTalk();
    await(() -> office.got("ptt-incoming"));
    pass(59_000);
    assertFalse(office.got("ptt-ended"));
    // The hold is released at 60 s, not before.
    pass(1_000);
    await(() -> office.got("ptt-ended"));
  }

  @Test public void pageMicrophoneHandsMuLawFramesToThePage() {
    short[] samples = {0, 32767, -32768, 1000, -1000};
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
        // Writes the five samples little-endian at the start of each buffer, with 40 ms sleeps
        // pacing the reads like live capture.
        for (int i = 0; i < samples.length; i++) { b[offset + 2 * i] = (byte) samples[i]; b[offset + 2 * i + 1] = (byte) (samples[i] >> 8); }
        try { Thread.sleep(40); } catch (InterruptedException e) { return 0; }
        return size;
      }
    });
    launch();
    page.startMicrophone();
    await(() -> js().contains("onTaxiNativeFrame('"));
    page.stopMicrophone();
    String script = js();
    byte[] frame = Base64.decode(script.substring(script.indexOf("('") + 2, script.indexOf("')")), Base64.NO_WRAP);
    // Three header bytes plus 640 payload bytes.
    assertEquals(3 + 640, frame.length);
    // The header followed by the fixed encodings of the first listed samples.
    assertArrayEquals(new byte[]{'T', 'P', 0x10, (byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xCE, 0x4E}, java.util.Arrays.copyOf(frame, 8));
  }

  @Test public void pageMicrophoneRestartedAtOnceKeepsCapturing() {
    Map<AudioRecord, Integer> reads = new ConcurrentHashMap<>();
    // A source per recorder, so reads are counted for each AudioRecord instance.
    ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
        reads.merge(recorder, 1, Integer::sum);
        try { Thread.sleep(40); } catch (InterruptedException e) { return 0; }
        // As on a device, a read still blocked when its recorder stops comes back empty.
        return recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ? size : 0;
      }
    });
    launch();
    page.startMicrophone();
    await(() -> js().contains("onTaxiNativeFrame('"));
    page.stopMicrophone();
    page.startMicrophone();
    // Two recorders were used and at least one read ten or more times, so the restarted capture
    // keeps running after the stopped one's empty read.
    await(() -> reads.size() == 2 && java.util.Collections.max(reads.values()) >= 10);
    assertTrue(js().contains("onTaxiNativeFrame('"));
    page.stopMicrophone();
  }
}
