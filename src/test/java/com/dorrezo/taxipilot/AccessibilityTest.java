/*
 * Checks that VolumePttAccessibilityService turns keys into radio and status controls only during
 * a shift, and only with the matching key-filter setting on.
 */
package com.dorrezo.taxipilot;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccessibilityTest extends AppHost {
  @Test public void lockedScreenKeysDriveTheRadioDuringAShift() {
    // Saved before the shift so volume up is the PTT key.
    prefs.edit().putInt("key_ptt", KEYCODE_VOLUME_UP).apply();
    shift();
    for (int choice : new int[]{5, 8}) {
      menu(choice);
      // The key checks below pass only if confirming choices 5 and 8 sets the two filter flags the
      // service reads.
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
    Office office = new Office();
    await(() -> office.got("ready"));
    VolumePttAccessibilityService keys = Robolectric.setupService(VolumePttAccessibilityService.class);
    assertTrue(keys.onKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_VOLUME_UP)));
    await(() -> office.got("ptt-incoming"));
    assertTrue(keys.onKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_VOLUME_UP)));
    await(() -> office.got("ptt-ended"));
    // 132 is the service's default busy key, since key_busy is never saved.
    assertTrue(keys.onKeyEvent(new KeyEvent(ACTION_DOWN, 132)));
    await(() -> "busy".equals(server.statuses.get(TOKEN)));
    // The status record keeps the "accessibility" source extra the service attaches.
    assertTrue(prefs.getString("ur5_last_status_event", "").contains("accessibility"));
  }

  @Test public void keysPassThroughOutsideAShiftOrWithTheSettingOff() {
    prefs.edit().putInt("key_ptt", KEYCODE_VOLUME_UP).putBoolean("ptt_volume_key_filter", true).putBoolean("ur5_status_key_filter", true).apply();
    VolumePttAccessibilityService keys = Robolectric.setupService(VolumePttAccessibilityService.class);
    KeyEvent volumeUp = new KeyEvent(ACTION_DOWN, KEYCODE_VOLUME_UP), available = new KeyEvent(ACTION_DOWN, 131);
    // Both filters are on, but no token is saved, so the key passes through.
    assertFalse(keys.onKeyEvent(volumeUp));
    prefs.edit().putString("token", TOKEN).apply();
    // 131 is the default available key.
    assertTrue(keys.onKeyEvent(volumeUp) && keys.onKeyEvent(available));
    // Volume down matches no configured key.
    assertFalse(keys.onKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_VOLUME_DOWN)));
    prefs.edit().putBoolean("ptt_volume_key_filter", false).putBoolean("ur5_status_key_filter", false).apply();
    // With both filters off, keys pass through even during a shift.
    assertFalse(keys.onKeyEvent(volumeUp) || keys.onKeyEvent(available));
  }
}
