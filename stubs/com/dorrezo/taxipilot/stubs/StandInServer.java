/*
 * Runs a MockWebServer on loopback with one generated certificate naming both host names, writes
 * that certificate into a temporary PKCS12 trust store, and points the JVM's https proxy and
 * trust-store properties at the server, saving their old values so that close can restore them or
 * clear those that were unset. Each CONNECT is answered and the tunnel then turns to TLS. Inside
 * it, /realtime becomes a WebSocket relay, POST /api/driver/locations stores points in memory, and
 * every other request gets 404. The relay's clients and floor holder are guarded by the server's
 * own monitor, which dropAll also takes. dropAll closes every accepted socket. Tokens are checked
 * only against the 48-hex-digit pattern.
 */
package com.dorrezo.taxipilot.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ServerSocketFactory;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the dispatch back end, which cannot be had here: the radio server
 * (wss://radio-server.example/realtime) and the GPS API server (BuildConfig.SERVER_ORIGIN).
 * It serves TLS for both host names on loopback behind a CONNECT tunnel and points the JVM's
 * https proxy and trust store at itself while it runs, so the app's fixed addresses reach it.
 */
public final class StandInServer implements AutoCloseable {
  private static final String[] PROPERTIES = {"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"};
  private static final String TOKEN = "[0-9a-fA-F]{48}";

  public final MockWebServer mock = new MockWebServer();
  /** Last vehicle status sent by each client, by its token. */
  public final Map<String, String> statuses = new ConcurrentHashMap<>();
  /** GPS points stored by the locations route, in arrival order. */
  public final List<JSONObject> points = new ArrayList<>();
  private final Map<WebSocket, String> clients = new HashMap<>();
  private final Map<String, String> saved = new HashMap<>();
  private final List<Socket> sockets = new CopyOnWriteArrayList<>();
  private WebSocket floor;

  public StandInServer() throws Exception {
    HeldCertificate certificate = new HeldCertificate.Builder()
      .addSubjectAlternativeName("radio-server.example")
      .addSubjectAlternativeName("origin.example")
      .build();
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("stand-in", certificate.certificate());
    File store = File.createTempFile("stand-in", ".p12");
    store.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(store)) { trust.store(out, "stand-in".toCharArray()); }
    mock.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
    // Every accepted connection is kept, so that dropAll can cut it as a network fault would.
    mock.setServerSocketFactory(new ServerSocketFactory() {
      @Override public ServerSocket createServerSocket() throws IOException {
        return new ServerSocket() {
          @Override public Socket accept() throws IOException { Socket socket = super.accept(); sockets.add(socket); return socket; }
        };
      }
      @Override public ServerSocket createServerSocket(int port) { throw new UnsupportedOperationException(); }
      @Override public ServerSocket createServerSocket(int port, int backlog) { throw new UnsupportedOperationException(); }
      @Override public ServerSocket createServerSocket(int port, int backlog, InetAddress address) { throw new UnsupportedOperationException(); }
    });
    mock.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) return new MockResponse();
        if ("/realtime".equals(request.getPath())) return new MockResponse().withWebSocketUpgrade(new Relay());
        if ("POST".equals(request.getMethod()) && "/api/driver/locations".equals(request.getPath())) return locations(request);
        return new MockResponse().setResponseCode(404);
      }

      // Every CONNECT is answered and the connection then turns to TLS.
      @Override public MockResponse peek() { return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END); }
    });
    mock.start(InetAddress.getLoopbackAddress(), 0);
    String[] values = {mock.getHostName(), String.valueOf(mock.getPort()), store.getPath(), "stand-in"};
    for (int i = 0; i < PROPERTIES.length; i++) {
      saved.put(PROPERTIES[i], System.getProperty(PROPERTIES[i]));
      System.setProperty(PROPERTIES[i], values[i]);
    }
  }

  /** POST /api/driver/locations: stores each valid point and acknowledges its id. */
  private MockResponse locations(RecordedRequest request) {
    String authorization = request.getHeader("Authorization");
    if (authorization == null || !authorization.matches("Bearer " + TOKEN)) return new MockResponse().setResponseCode(401);
    try {
      JSONArray given = new JSONObject(request.getBody().readUtf8()).getJSONArray("points");
      JSONArray acknowledged = new JSONArray();
      for (int i = 0; i < given.length(); i++) {
        JSONObject point = given.getJSONObject(i);
        double lat = point.optDouble("lat", Double.NaN), lon = point.optDouble("lon", Double.NaN);
        if (point.optString("id").isEmpty() || !(Math.abs(lat) <= 90) || !(Math.abs(lon) <= 180)) continue;
        synchronized (points) { points.add(point); }
        acknowledged.put(point.getString("id"));
      }
      return new MockResponse().setBody(new JSONObject().put("acknowledged", acknowledged).toString());
    } catch (Exception e) {
      return new MockResponse().setResponseCode(400);
    }
  }

  /** Drops every radio connection, as a network fault would. */
  public synchronized void dropAll() {
    for (Socket socket : sockets) try { socket.close(); } catch (IOException ignored) {}
    sockets.clear();
    clients.clear();
    floor = null;
  }

  private void others(WebSocket sender, String text) {
    for (WebSocket client : clients.keySet()) if (client != sender) client.send(text);
  }

  /** The radio relay: auth, half-duplex floor control, audio from the floor holder, vehicle status. */
  private final class Relay extends WebSocketListener {
    @Override public void onMessage(WebSocket ws, String text) {
      synchronized (StandInServer.this) {
        JSONObject message;
        try { message = new JSONObject(text); } catch (Exception e) { ws.close(1003, "not json"); return; }
        String type = message.optString("type");
        if (!clients.containsKey(ws)) {
          if ("auth".equals(type) && message.optString("token").matches(TOKEN)) {
            clients.put(ws, message.optString("token"));
            ws.send("{\"type\":\"ready\"}");
          } else {
            ws.close(1008, "auth required");
          }
        } else if ("ptt-start".equals(type)) {
          if (floor != null && floor != ws) {
            ws.send("{\"type\":\"ptt-denied\",\"reason\":\"floor taken\"}");
            return;
          }
          floor = ws;
          ws.send("{\"type\":\"ptt-granted\"}");
          others(ws, "{\"type\":\"ptt-incoming\"}");
        } else if ("ptt-end".equals(type) && floor == ws) {
          release(ws);
        } else if ("status".equals(type)) {
          statuses.put(clients.get(ws), message.optString("value"));
        }
      }
    }

    @Override public void onMessage(WebSocket ws, ByteString bytes) {
      synchronized (StandInServer.this) {
        if (floor == ws) for (WebSocket client : clients.keySet()) if (client != ws) client.send(bytes);
      }
    }

    @Override public void onClosing(WebSocket ws, int code, String reason) { gone(ws); ws.close(1000, null); }

    @Override public void onFailure(WebSocket ws, Throwable t, okhttp3.Response response) { gone(ws); }

    private void gone(WebSocket ws) {
      synchronized (StandInServer.this) {
        if (clients.remove(ws) != null && floor == ws) release(ws);
      }
    }

    private void release(WebSocket ws) {
      floor = null;
      others(ws, "{\"type\":\"ptt-ended\"}");
    }
  }

  /** Stops the server and restores the JVM settings it changed. */
  @Override public void close() throws Exception {
    dropAll();
    mock.shutdown();
    for (Map.Entry<String, String> entry : saved.entrySet()) {
      if (entry.getValue() == null) System.clearProperty(entry.getKey());
      else System.setProperty(entry.getKey(), entry.getValue());
    }
  }
}
