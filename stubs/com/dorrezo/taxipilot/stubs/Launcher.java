package com.dorrezo.taxipilot.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorrezo.taxipilot.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start under Robolectric, which plays Android's part here: it brings up the stand-in server,
 * opens MainActivity as the launcher icon would and prints what the driver screen shows.
 * Run with: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test public void start() throws Exception {
    try (StandInServer server = new StandInServer()) {
      Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
      MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
      ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
      ViewGroup top = (ViewGroup) root.getChildAt(0);
      System.out.println("Stand-in server on " + server.mock.getHostName() + ":" + server.mock.getPort());
      System.out.println("Top bar: " + ((TextView) top.getChildAt(0)).getText() + " | " + ((TextView) top.getChildAt(1)).getText());
      System.out.println("WebView: " + shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl());
    }
  }
}
