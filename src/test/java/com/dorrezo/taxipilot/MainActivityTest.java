/*
 * Checks MainActivity's WebView setup: the page it loads, the runtime permissions it requests,
 * replaying a saved token into the page, and how navigation, geolocation and media capture are
 * limited by origin and by the app's own permissions.
 */
package com.dorrezo.taxipilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MainActivityTest extends AppHost {
  @Test public void startOpensDriverPageAndRejoinsSavedShift() {
    // Denied first so launching has to request both permissions.
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
    prefs.edit().putString("token", TOKEN).apply();
    launch();
    assertEquals("https://dispatch.example/driver", shadowOf(web()).getLastLoadedUrl());
    assertTrue(page != null);
    List<String> asked = List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertTrue(asked.contains(Manifest.permission.RECORD_AUDIO) && asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
    WebViewClient client = shadowOf(web()).getWebViewClient();
    // A finished load with a query string is not treated as the driver page, so no join script
    // runs.
    client.onPageFinished(web(), "https://dispatch.example/driver?x=1");
    assertFalse(js().contains("joinWithToken"));
    client.onPageFinished(web(), "https://dispatch.example/driver");
    assertTrue(js().contains("joinWithToken(\"" + TOKEN + "\""));
    // The top bar shows this exact title text.
    assertEquals("🚕 TaxiPilot UR5 • اختبار ميداني", topBar().getText().toString());
  }

  @Test public void pageKeepsToItsOriginAndItsGrantedPermissions() {
    launch();
    WebViewClient client = shadowOf(web()).getWebViewClient();
    // false means the WebView keeps the load: paths under the page's origin and the bare origin
    // both stay.
    assertFalse(client.shouldOverrideUrlLoading(web(), "https://dispatch.example/driver/trip"));
    assertFalse(client.shouldOverrideUrlLoading(web(), "https://dispatch.example"));
    // A host that only begins with the page's host is sent out, so the check covers the whole
    // host, not a prefix.
    assertTrue(client.shouldOverrideUrlLoading(web(), "https://dispatch.example.evil.test/driver"));
    assertTrue(client.shouldOverrideUrlLoading(web(), "https://maps.example/"));

    WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
    boolean[] allowed = new boolean[1];
    chrome.onGeolocationPermissionsShowPrompt("https://dispatch.example/", (o, allow, retain) -> allowed[0] = allow);
    assertTrue(allowed[0]);
    chrome.onGeolocationPermissionsShowPrompt("https://maps.example", (o, allow, retain) -> allowed[0] = allow);
    assertFalse(allowed[0]);

    String[] both = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
    // Video is dropped and only audio capture is granted.
    assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, ask(chrome, "https://dispatch.example/", both));
    assertArrayEquals(null, ask(chrome, "https://maps.example/", both));
    // Once the app's permissions are revoked, the same origin loses both media and geolocation, so
    // page grants follow the app's runtime permissions.
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
    assertArrayEquals(null, ask(chrome, "https://dispatch.example", both));
    chrome.onGeolocationPermissionsShowPrompt("https://dispatch.example", (o, allow, retain) -> allowed[0] = allow);
    assertFalse(allowed[0]);
  }

  /** Returns what the app grants to a page's media request, or null when it denies it. */
  private static String[] ask(WebChromeClient chrome, String origin, String[] resources) {
    // Collects whichever of grant or deny the client calls, with null standing for deny.
    List<String[]> granted = new ArrayList<>();
    chrome.onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(origin); }
      @Override public String[] getResources() { return resources; }
      @Override public void grant(String[] r) { granted.add(r); }
      @Override public void deny() { granted.add(null); }
    });
    // Throws if the client answered neither way synchronously.
    return granted.get(0);
  }
}
