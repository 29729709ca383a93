/*
 * Keeps one authenticated WebSocket open for a driver's push-to-talk radio, reconnecting with
 * capped exponential backoff, and turns server PTT events into microphone capture and speaker
 * playback. Public calls change volatile flags and the current socket field, and each OkHttp
 * listener callback compares its WebSocket with that field so events from a replaced socket are
 * dropped. Capture and playback each run on their own audio-priority thread, which owns its
 * AudioRecord or AudioTrack, leaves its loop when the flags clear or the field points elsewhere,
 * and releases the device itself. Every state change reaches the Reporter through a main-thread
 * Handler.
 */
package com.dorrezo.taxipilot;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * Native push-to-talk radio client for the /realtime WebSocket.
 *
 *   - Uplink:      Opus 16 kHz mono, 20 ms frames, framed as 'TPO' + Opus
 *                  packet (magic bytes 0x54 0x50 0x4F).
 *   - Downlink:    mu-law bytes, raw 8 kHz or 16 kHz behind a 'TP' 0x10 header,
 *                  played on a 16 kHz mono AudioTrack.
 *   - Auth:        JSON {type:'auth',role:'driver',client:'native-radio',token}.
 *   - PTT handshake JSON {type:'ptt-start'} -> server {ptt-granted | ptt-denied}.
 *
 * Half-duplex: while the driver holds PTT incoming audio frames are dropped.
 *
 * Keepalive is the WebSocket ping (20 s); AudioRecord/AudioTrack are only
 * alive while talking or receiving.
 */
public final class NativeRadio {

    /** Receives radio state updates on the main thread. */
    public interface Reporter {
        /**
         * The state is a short key (ready, waiting, talk, receiving, idle, error, disconnected or
         * vehicle-status) and the label is display text for that state.
         */
        void status(String state, String label);
    }

    /**
     * Each socket opens this fixed address with no credentials in it; the token only travels in
     * the first text frame after the socket opens.
     */
    private static final String URL = "wss://radio-server.example/realtime";

    private final Context context;
    private final Reporter reporter;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * OkHttp sends a ping every 20 s and fails the socket when no pong comes back, so a dead link
     * ends in onFailure, then offline, then a scheduled retry.
     */
    private final OkHttpClient client =
            new OkHttpClient.Builder()
                    .pingInterval(20, TimeUnit.SECONDS)
                    .build();
    /**
     * Holds up to 12 decoded 16-bit PCM buffers. The socket listener thread fills it and the
     * playback thread drains it.
     */
    private final ArrayBlockingQueue<byte[]> playbackQueue =
            new ArrayBlockingQueue<byte[]>(12);

    /**
     * Only events from the socket held here are acted on; replacing or nulling it makes the old
     * socket's late callbacks no-ops.
     */
    private volatile WebSocket socket;
    private volatile AudioRecord recorder;
    private volatile AudioTrack track;
    private volatile boolean enabled = false;
    /**
     * Becomes true only when the server sends ready after auth, not when the socket opens.
     */
    private volatile boolean connected = false;
    /**
     * Set by openSocket and cleared on ready, offline or a network change; while it is set,
     * further openSocket calls return early, so at most one connect attempt runs.
     */
    private volatile boolean connecting = false;
    /**
     * Whether the driver is pressing PTT. granted records the server's permission, and capture
     * needs both.
     */
    private volatile boolean holding = false;
    private volatile boolean granted = false;
    private volatile boolean capturing = false;
    private volatile boolean playing = false;
    /**
     * An empty token means start has not accepted one yet. Retry, openSocket and network callbacks
     * all refuse to connect then.
     */
    private String token = "";
    private volatile String pendingStatus = null;
    private Thread captureThread;
    private Thread playbackThread;
    /**
     * Backoff exponent. It rises on each offline and is reset to 0 when the server reports ready.
     */
    private int retryCount = 0;

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            // Conditions are checked again at run time because shutdown, a new connection or a
            // token change may have happened during the delay.
            if (enabled && !token.isEmpty() && !connected) {
                openSocket();
            }
        }
    };

    NativeRadio(Context context, Reporter reporter) {
        // Keeps the application context, so the radio holds no Activity alive.
        this.context = context.getApplicationContext();
        this.reporter = reporter;
    }

    private void notifyState(final String state, final String label) {
        // Reporter calls are posted in order to the main looper, so callers on OkHttp or audio
        // threads never invoke the Reporter directly.
        main.post(new Runnable() {
            @Override
            public void run() {
                reporter.status(state, label);
            }
        });
    }

    // ---------------------------------------------------------------- lifecycle

    /** Connects with a 48-character hex token; invalid tokens are ignored. */
    public synchronized void start(String tokenHex) {
        // Anything other than exactly 48 hex digits is dropped without any status report. A
        // 47-character or non-hex token leaves the current connection untouched.
        if (tokenHex == null || !tokenHex.matches("[a-fA-F0-9]{48}")) return;
        // Repeating start with the same token while connected or connecting does nothing.
        if (enabled && tokenHex.equals(token) && (connected || connecting)) return;
        // A different token tears down the old session first, which also clears pendingStatus and
        // closes the old socket.
        if (enabled && !tokenHex.equals(token)) shutdown();
        token = tokenHex;
        enabled = true;
        // While connected is still true from the current token, no new socket is opened.
        if (!connected) openSocket();
    }

    private synchronized void openSocket() {
        if (!enabled || token.isEmpty() || connecting) return;
        connecting = true;
        // A pending backoff retry is dropped because this attempt replaces it.
        main.removeCallbacks(retry);
        WebSocket old = socket;
        if (old != null) {
            // cancel drops the old socket at once; its later onFailure is ignored because the
            // socket field is reassigned below.
            try { old.cancel(); } catch (Exception ignored) {}
        }
        connected = false;
        Request request = new Request.Builder().url(URL).build();
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                // A socket that opens after shutdown or after being superseded is closed with the
                // normal closure code, and no auth is sent.
                if (!enabled || ws != socket) {
                    ws.close(1000, "inactive");
                    return;
                }
                // Only the auth frame is sent here; the radio counts as connected once the server
                // answers with a ready event.
                ws.send("{\"type\":\"auth\",\"role\":\"driver\",\"client\":\"native-radio\",\"token\":\"" + token + "\"}");
            }

            @Override public void onMessage(WebSocket ws, String text) {
                if (ws != socket) return;
                try {
                    JSONObject event = new JSONObject(text);
                    final String type = event.optString("type");
                    if ("ready".equals(type)) {
                        connecting = false;
                        connected = true;
                        retryCount = 0;
                        notifyState("ready", "✅ اللاسلكي الأصلي متصل");
                        // Re-send the last vehicle status once authenticated.
                        String st = pendingStatus;
                        if (st != null) {
                            // pendingStatus survives reconnects, so the last available or busy
                            // value is sent again on each new session.
                            sendStatusFrame(st);
                        }
                    } else if ("ptt-granted".equals(type)) {
                        // A grant starts the microphone only if PTT is still held; a late grant
                        // after release is handed back at once.
                        if (holding) {
                            granted = true;
                            startCapture();
                            notifyState("talk", "🎙 يتم إرسال صوت Android مباشرة");
                        } else {
                            // The driver released before the grant arrived.
                            ws.send("{\"type\":\"ptt-end\"}");
                        }
                    } else if ("ptt-incoming".equals(type)) {
                        // While the driver holds PTT no AudioTrack is opened, and binary frames
                        // are dropped anyway because holding is true.
                        if (!holding) startPlayback();
                        notifyState("receiving", "🔊 صوت وارد من المكتب");
                    } else if ("ptt-ended".equals(type)) {
                        // The end of any talk turn stops both directions and frees the AudioRecord
                        // or AudioTrack.
                        granted = false;
                        stopCapture();
                        stopPlayback();
                        notifyState("idle", "القناة متاحة");
                    } else if ("ptt-denied".equals(type)) {
                        // A denial clears holding, so a later grant for the same request is
                        // answered with ptt-end.
                        holding = false;
                        granted = false;
                        stopCapture();
                        notifyState("error", event.optString("reason", "القناة مشغولة"));
                    }
                } catch (Exception e) {
                    Log.w("TaxiPilotRadio", "bad server event", e);
                }
            }

            @Override public void onMessage(WebSocket ws, ByteString bytes) {
                // Audio is decoded only while playback is active and the driver is not holding
                // PTT; all other frames are discarded unread.
                if (ws != socket || !playing || holding) return;
                byte[] data = bytes.toByteArray();
                int offset = data.length > 3
                        && data[0] == 'T' && data[1] == 'P' && data[2] == 0x10 ? 3 : 0;
                // The header needs at least one payload byte after it. For example, a 163-byte
                // TP-0x10 frame gives 160 samples at 16 kHz, while a 160-byte raw frame is read as
                // 8 kHz.
                int sampleRate = offset == 3 ? 16000 : 8000;
                int count = data.length - offset;
                if (count <= 0) return;
                // Output is 16-bit little-endian. 160 raw 8 kHz bytes become 640 bytes (320
                // samples, 20 ms at 16 kHz), and 160 header bytes become 320 bytes.
                byte[] pcm = new byte[sampleRate == 8000 ? count * 4 : count * 2];
                for (int i = 0; i < count; i++) {
                    short sample = expandMuLaw(data[i + offset]);
                    int position = sampleRate == 8000 ? i * 4 : i * 2;
                    pcm[position] = (byte) (sample & 0xff);
                    pcm[position + 1] = (byte) (sample >> 8);
                    // 8 kHz input: each sample is written twice to play at the 16 kHz track rate.
                    if (sampleRate == 8000) {
                        pcm[position + 2] = pcm[position];
                        pcm[position + 3] = pcm[position + 1];
                    }
                }
                // Bounded jitter buffer: if Android stalls, newest speech wins and old audio is shed.
                if (!playbackQueue.offer(pcm)) {
                    // When all 12 slots are full, the oldest buffer is removed so the new one
                    // fits. With one producer the second offer then succeeds.
                    playbackQueue.poll();
                    playbackQueue.offer(pcm);
                }
            }

            @Override public void onClosed(WebSocket ws, int code, String reason) {
                // Closed and failed sockets share the same offline path, which retries only if the
                // radio is still enabled.
                offline(ws, "انقطع اتصال اللاسلكي");
            }

            @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
                offline(ws, "تعذر اتصال اللاسلكي: " + (t == null ? "" : t.getMessage()));
            }
        });
    }

    private synchronized void offline(WebSocket ws, String label) {
        // Events from a socket that was already replaced or nulled do not reset state or schedule
        // a retry.
        if (ws != socket) return;
        connecting = false;
        connected = false;
        granted = false;
        holding = false;
        stopCapture();
        stopPlayback();
        notifyState("disconnected", label);
        if (enabled) {
            main.removeCallbacks(retry);
            // Delay grows as 1, 2, 4, 8, 16 s, then 32 s capped to 30 s for every later attempt,
            // plus up to 0.5 s random jitter so many clients do not reconnect at once.
            long delay = Math.min(30000L, (1L << Math.min(5, retryCount++)) * 1000L);
            delay += (long) (Math.random() * 500);
            main.postDelayed(retry, delay);
        }
    }

    /** Network recovered: reconnect if the radio is enabled and not already connecting. */
    public synchronized void onNetworkAvailable() {
        // A connection already up or in progress is left alone; this only fills the gap before the
        // backoff timer fires.
        if (!enabled || connected || connecting || token.isEmpty()) return;
        openSocket();
    }

    /**
     * The underlying network changed (e.g. WiFi <-> cellular handover).
     * Force a clean reconnect on the current network.
     */
    public synchronized void onNetworkChanged() {
        if (!enabled || token.isEmpty()) return;
        // Clearing connecting here is what lets the openSocket call below proceed even during an
        // attempt in progress.
        connected = false;
        connecting = false;
        granted = false;
        holding = false;
        stopCapture();
        stopPlayback();
        WebSocket old = socket;
        // The field is cleared before cancel, so the old socket's failure callback fails the
        // socket check in offline and schedules no extra retry.
        socket = null;
        if (old != null) old.cancel();
        notifyState("disconnected", "تغيّرت الشبكة — إعادة الاتصال باللاسلكي");
        openSocket();
    }

    /**
     * Reads only volatile fields without locking, so the answer can change right after it returns.
     */
    public boolean isReady() { return enabled && connected && socket != null; }

    /** Sends the vehicle status as a realtime frame. */
    private void sendStatusFrame(String status) {
        WebSocket ws = socket;
        // Sends nothing before the server's ready; setVehicleStatus keeps the value in
        // pendingStatus so it goes out then.
        if (ws == null || !enabled || !connected || !("available".equals(status) || "busy".equals(status)))
            return;
        ws.send("{\"type\":\"status\",\"value\":\"" + status + "\"}");
    }

    /**
     * Updates this vehicle's status (available/busy).
     *
     * Ignored while the radio is not enabled. Otherwise the status is kept as
     * pendingStatus and sent again once the server reports 'ready'.
     */
    public void setVehicleStatus(String status) {
        // Values other than available and busy are ignored without being stored or reported.
        if (!"available".equals(status) && !"busy".equals(status)) return;
        if (!enabled || token.isEmpty()) return;
        // Stored even when not connected, so a status set during an outage is delivered on the
        // next ready.
        pendingStatus = status;
        sendStatusFrame(status);
        notifyState("vehicle-status",
                "available".equals(status) ? "🟢 فارغ" : "🔴 مع طلب");
    }

    // --------------------------------------------------------------------- PTT

    /** Grab the floor. Microphone transmits only once the server grants it. */
    public void beginTalk() {
        // Without a ready connection the press is refused and holding stays false, so no ptt-start
        // is sent.
        if (!connected || socket == null) {
            holding = false;
            notifyState("error", "اللاسلكي غير متصل. انتظر ظهور الاتصال");
            return;
        }
        // While office audio is playing the floor is treated as taken and no request is made.
        if (playing) {
            holding = false;
            notifyState("error", "المكتب يتحدث الآن");
            return;
        }
        // holding is set before the request so the grant handler sees it; the microphone opens
        // only after ptt-granted.
        holding = true;
        socket.send("{\"type\":\"ptt-start\"}");
        notifyState("waiting", "جار فتح قناة اللاسلكي...");
    }

    /** Release the floor and stop transmitting. */
    public void endTalk() {
        // Clears the flags before stopping the recorder so the capture loop ends instead of
        // reporting the failed read as an error.
        holding = false;
        granted = false;
        stopCapture();
        WebSocket ws = socket;
        // ptt-end is sent only on a ready connection; otherwise only local state is reset.
        if (ws != null && connected) {
            ws.send("{\"type\":\"ptt-end\"}");
        }
        notifyState("idle", "القناة متاحة");
    }

    private synchronized void startCapture() {
        // Requires a live connection and a grant; a second grant while capturing is already
        // running does nothing.
        if (capturing || !connected || !granted) return;
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            notifyState("error", "إذن الميكروفون غير متاح");
            // Without microphone permission the floor is released so the server does not keep the
            // channel open.
            endTalk();
            return;
        }
        try {
            final int sampleRate = 16000;
            // 16000 * 20 / 1000 = 320 samples per 20 ms Opus frame.
            final int samplesPerFrame = sampleRate * 20 / 1000;
            int minimum = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) throw new IllegalStateException("AudioRecord 16k unavailable");
            // The voice-communication source is tried first, then the plain microphone; the first
            // one that initializes is used.
            int[] sources = {
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    MediaRecorder.AudioSource.MIC
            };
            AudioRecord localRecorder = null;
            for (int source : sources) {
                try {
                    localRecorder = new AudioRecord(source, sampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            Math.max(minimum, samplesPerFrame * 2 * 5));
                    if (localRecorder.getState() == AudioRecord.STATE_INITIALIZED) break;
                    localRecorder.release();
                    localRecorder = null;
                } catch (Exception candidateFailure) {
                    if (localRecorder != null) localRecorder.release();
                    localRecorder = null;
                }
            }
            if (localRecorder == null) throw new IllegalStateException("AudioRecord initialization failed");
            localRecorder.startRecording();
            // A recorder that does not reach the recording state is released before the error is
            // raised, so it is not left open.
            if (localRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                localRecorder.release();
                throw new IllegalStateException("AudioRecord did not start");
            }
            // The recorder field and flag are published before the thread starts, so the loop
            // condition holds on its first check.
            recorder = localRecorder;
            capturing = true;
            final AudioRecord captureRecorder = localRecorder;
            captureThread = new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                short[] pcm = new short[samplesPerFrame];
                byte[] encoded = new byte[1024];
                int filled = 0;
                try {
                    OpusEncoder encoder = new OpusEncoder(
                            sampleRate, 1, OpusApplication.OPUS_APPLICATION_VOIP);
                    encoder.setBitrate(22000);
                    encoder.setComplexity(3);
                    encoder.setUseVBR(true);
                    // DTX off keeps one packet per 20 ms frame even in silence, at a variable rate
                    // near 22 kbps.
                    encoder.setUseDTX(false);
                    // Any of these flags clearing, or a newer recorder in the field, ends the loop
                    // after the current read.
                    while (capturing && recorder == captureRecorder && granted && holding && connected) {
                        // A read can return fewer samples than asked; filled tracks the partial
                        // frame and the next read continues from there.
                        int read = captureRecorder.read(pcm, filled, pcm.length - filled, AudioRecord.READ_BLOCKING);
                        if (read <= 0) {
                            // Once stopCapture() has cleared capturing and stopped the recorder, a
                            // non-positive read is the normal way out of a blocked read. It is
                            // only an error while this capture is still meant to run.
                            if (capturing && recorder == captureRecorder) throw new IllegalStateException("AudioRecord returned " + read);
                            break;
                        }
                        filled += read;
                        // Encoding happens only once all 320 samples are present, then filled
                        // resets for the next frame.
                        if (filled < pcm.length) continue;
                        filled = 0;
                        int length = encoder.encode(pcm, 0, samplesPerFrame,
                                encoded, 0, encoded.length);
                        // An encoder call that yields no bytes sends nothing for this frame.
                        if (length <= 0) continue;
                        byte[] frame = new byte[3 + length];
                        frame[0] = 'T'; frame[1] = 'P'; frame[2] = 'O';
                        System.arraycopy(encoded, 0, frame, 3, length);
                        WebSocket activeSocket = socket;
                        // Skip frames while the send queue is backed up so the uplink doesn't lag behind.
                        if (activeSocket != null && connected && activeSocket.queueSize() < 6000) {
                            activeSocket.send(ByteString.of(frame));
                        }
                    }
                } catch (Exception encoderFailure) {
                    // Errors are reported only for a capture that is still current; a failure
                    // caused by stopCapture stays silent.
                    if (capturing && recorder == captureRecorder) {
                        notifyState("error", "مشكلة تسجيل Opus: " + encoderFailure.getMessage());
                    }
                } finally {
                    try { captureRecorder.stop(); } catch (Exception ignored) {}
                    // The thread, not stopCapture, releases the recorder, so release never races a
                    // read that is still running.
                    captureRecorder.release();
                    // The field and the flag are cleared only if the field still points at this
                    // recorder, so a capture started afterwards is not wiped.
                    synchronized (NativeRadio.this) {
                        if (recorder == captureRecorder) { recorder = null; capturing = false; }
                    }
                }
            }, "TaxiPilot-Opus-Capture");
            captureThread.start();
        } catch (Exception e) {
            notifyState("error", "تعذر تشغيل ميكروفون Android: " + e.getMessage());
            endTalk();
        }
    }

    /**
     * Stopping the recorder unblocks the thread's blocking read; the thread then sees capturing
     * false and releases the device.
     */
    private synchronized void stopCapture() {
        capturing = false;
        AudioRecord current = recorder;
        if (current != null) {
            try { current.stop(); } catch (Exception ignored) {}
        }
    }

    private synchronized void startPlayback() {
        // Calling this again while playing reuses the existing track and thread.
        if (playing) return;
        try {
            int sampleRate = 16000;
            int minimum = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) throw new IllegalStateException("AudioTrack 16k unavailable");
            AudioTrack localTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum, sampleRate * 2 / 5), AudioTrack.MODE_STREAM);
            if (localTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                localTrack.release();
                throw new IllegalStateException("AudioTrack not initialized");
            }
            // Buffers left over from an earlier session are discarded before playing is set, so
            // old speech is not played at the start of a new turn.
            playbackQueue.clear();
            track = localTrack;
            playing = true;
            localTrack.play();
            playbackThread = new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                try {
                    // A newer session owns track, so this thread stops as soon as one starts.
                    while (playing && track == localTrack) {
                        // stopPlayback() interrupts this wait, so a newer session's audio is never
                        // taken here. The timeout re-checks the loop when no audio arrives.
                        byte[] pcm = playbackQueue.poll(200, TimeUnit.MILLISECONDS);
                        // On timeout the loop re-checks playing and the track field, so a stopped
                        // session exits within about 200 ms.
                        if (pcm == null) continue;
                        int offset = 0;
                        while (playing && track == localTrack && offset < pcm.length) {
                            int written = localTrack.write(pcm, offset, pcm.length - offset, AudioTrack.WRITE_BLOCKING);
                            // A non-positive write abandons the rest of this buffer and goes on to
                            // the next one.
                            if (written <= 0) break;
                            offset += written;
                        }
                    }
                } catch (Exception playbackFailure) {
                    // Interruption from stopPlayback also lands here, but it reports nothing
                    // because playing is already false.
                    if (playing && track == localTrack) {
                        notifyState("error", "مشكلة تشغيل الصوت: " + playbackFailure.getMessage());
                    }
                } finally {
                    try {
                        // Release happens on this thread after it stops writing, so the track is
                        // never freed during a blocking write.
                        localTrack.pause();
                        localTrack.flush();
                        localTrack.release();
                    } catch (Exception ignored) {}
                    // The field is cleared only if no newer session has installed its own track.
                    synchronized (NativeRadio.this) { if (track == localTrack) track = null; }
                }
            }, "TaxiPilot-Radio-Playback");
            playbackThread.start();
        } catch (Exception e) {
            notifyState("error", "تعذر فتح سماعة Android: " + e.getMessage());
        }
    }

    private synchronized void stopPlayback() {
        // The flag is cleared before the interrupt so the woken thread exits instead of polling
        // again.
        playing = false;
        playbackQueue.clear();
        if (playbackThread != null) playbackThread.interrupt();
        AudioTrack current = track;
        if (current != null) {
            try {
                current.pause();
                // Pause and flush silence the track at once; the playback thread releases it on
                // exit.
                current.flush();
            } catch (Exception ignored) {}
        }
    }

    // ------------------------------------------------------------------- mu-law

    // G.711 mu-law encoding of one 16-bit sample.
    private static int compressMuLaw(short pcm) {
        final int bias = 0x84, clip = 32635;
        int sign = pcm < 0 ? 0x80 : 0;
        int value = Math.min(clip, (pcm < 0 ? -pcm : pcm) + bias);
        int exponent = 7;
        int mask = 0x4000;
        while (exponent > 0 && (value & mask) == 0) { exponent--; mask >>= 1; }
        int mantissa = (value >> (exponent + 3)) & 0x0F;
        return (~(sign | (exponent << 4) | mantissa)) & 0xFF;
    }

    private static short expandMuLaw(byte encoded) {
        // Bits are inverted, then split into sign (bit 7), exponent (bits 4-6) and mantissa (bits
        // 0-3). For example, 0xFF gives 0, and 0x00 gives -(((15 << 3) + 132) << 7) + 132 =
        // -32124.
        int value = (~encoded) & 0xFF;
        int exponent = (value >> 4) & 0x07;
        int mantissa = value & 0x0F;
        int pcm = (((mantissa << 3) + 0x84) << exponent) - 0x84;
        return (short) ((value & 0x80) != 0 ? -pcm : pcm);
    }

    // -------------------------------------------------------------------- stop

    /** Full teardown: stops audio and closes the socket. */
    public synchronized void shutdown() {
        // enabled is cleared first so retry, offline and any late listener callback cannot start a
        // new connection.
        enabled = false;
        connected = false;
        connecting = false;
        holding = false;
        granted = false;
        pendingStatus = null;
        // Pending backoff retries are removed so no reconnect fires after the teardown.
        main.removeCallbacks(retry);
        stopCapture();
        stopPlayback();
        WebSocket old = socket;
        // The field is nulled before close, so the old socket's onClosed is ignored by offline.
        socket = null;
        // close sends the normal closure code and lets queued frames drain, unlike the cancel used
        // when switching networks.
        if (old != null) old.close(1000, "shift-ended");
    }

    public void destroy() {
        shutdown();
        // Besides the radio teardown, this ends the OkHttp dispatcher's thread pool, which
        // shutdown alone leaves running.
        client.dispatcher().executorService().shutdown();
    }
}
