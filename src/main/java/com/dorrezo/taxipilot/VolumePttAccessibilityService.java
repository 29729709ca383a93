package com.dorrezo.taxipilot;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Filters key events only (it reads no window content): during a shift the PTT key and the two
 * status keys chosen in the buttons menu become radio controls while the screen is locked.
 */
public final class VolumePttAccessibilityService extends AccessibilityService {
  @Override protected boolean onKeyEvent(KeyEvent event) {
    SharedPreferences p = getSharedPreferences("taxipilot", MODE_PRIVATE);
    if (p.getString("token", "").isEmpty()) return false;
    int key = event.getKeyCode();
    boolean firstPress = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
    if (p.getBoolean("ptt_volume_key_filter", false) && key == p.getInt("key_ptt", 133)) {
      if (firstPress) send(new Intent(RadioService.PTT_DOWN));
      else if (event.getAction() == KeyEvent.ACTION_UP) send(new Intent(RadioService.PTT_UP));
      return true;
    }
    int available = p.getInt("key_available", 131);
    if (p.getBoolean("ur5_status_key_filter", false) && (key == available || key == p.getInt("key_busy", 132))) {
      if (firstPress) send(new Intent(key == available ? RadioService.STATUS_AVAILABLE : RadioService.STATUS_BUSY).putExtra("source", "accessibility"));
      return true;
    }
    return false;
  }

  // Control broadcasts stay inside this app.
  private void send(Intent intent) { sendBroadcast(intent.setPackage(getPackageName())); }

  @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

  @Override public void onInterrupt() {}
}
