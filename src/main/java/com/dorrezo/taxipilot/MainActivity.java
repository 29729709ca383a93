/*
 * Hosts the driver web page in a full-screen WebView under a native status bar and links it to
 * native services, hardware keys and the microphone. The page calls NativeBridge methods under the
 * name TaxiDevice; these save or clear the shift token, start or stop RadioService and
 * TrackingService, and send package-scoped broadcasts for push-to-talk. Results come back to the
 * page as JavaScript callbacks: radioEvents forwards radio and GPS broadcasts, and the mic thread
 * streams encoded audio frames. Hardware keys pass through dispatchKeyEvent, which either records
 * a key code for the settings dialog or turns the configured keys into talk and status broadcasts.
 * The saved token in SharedPreferences is shared state that onResume, permission results and
 * several dialog actions check before restarting services.
 */
package com.dorrezo.taxipilot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/*
 * TaxiPilot driver screen: hosts the driver web page and bridges it to the
 * native radio service, GPS tracking service, hardware keys and microphone.
 */
public class MainActivity extends Activity {
    private static final String DRIVER_URL = "https://dispatch.example/driver";
    /**
     * Navigation is limited to this origin, and page permission requests are granted only to it.
     */
    private static final String ORIGIN = "https://dispatch.example";

    private WebView web;
    private SharedPreferences prefs;
    private TextView status;
    /**
     * Null means normal key handling; "ptt", "available", "busy" or "test" means the next key
     * press is captured by dispatchKeyEvent instead.
     */
    private String captureAction = null;
    /**
     * Set on the first PTT key down, so a key up sends PTT_UP only when a matching PTT_DOWN was
     * sent.
     */
    private boolean pttPressed = false;
    private boolean radioEventsRegistered = false;
    /**
     * Volatile because the mic thread reads it on each loop pass while the UI thread changes it.
     */
    private volatile boolean nativeMicRunning = false;
    /**
     * Identifies the current recording session; the mic thread compares it with its own recorder
     * to tell whether it is still the live session.
     */
    private volatile android.media.AudioRecord nativeRecorder = null;
    private Thread nativeMicThread = null;
    /**
     * These defaults apply until onCreate loads the saved codes, and they match the defaults used
     * there.
     */
    private int pttCode = 133;
    private int availableCode = 131;
    private int busyCode = 132;

    /**
     * Runs only while registered between onResume and onPause, so the page hears about events only
     * while the screen is in the foreground.
     */
    private final BroadcastReceiver radioEvents = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if ("com.dorrezo.taxipilot.gps.SYNC_READY".equals(i.getAction())) {
                // The web null check covers broadcasts that arrive after onDestroy has released
                // the WebView.
                if (web != null) web.evaluateJavascript(
                    "window.onNativeGpsSyncReady&&window.onNativeGpsSyncReady()", null);
                return;
            }
            if (!"com.dorrezo.taxipilot.ur5trial.radio.EVENT_STATUS".equals(i.getAction())) return;
            String event = i.getStringExtra("event");
            String message = i.getStringExtra("message");
            // JSONObject.quote turns each value into an escaped JavaScript string literal; a null
            // extra becomes "", so event null with message "ok" calls onTaxiRadioEvent("","ok").
            if (web != null) web.evaluateJavascript("window.onTaxiRadioEvent&&window.onTaxiRadioEvent("
                + JSONObject.quote(event == null ? "" : event) + ","
                + JSONObject.quote(message == null ? "" : message) + ")", null);
        }
    };

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("taxipilot", MODE_PRIVATE);
        // Key codes chosen in the button dialog persist under these keys and are restored on each
        // launch.
        pttCode = prefs.getInt("key_ptt", 133);
        availableCode = prefs.getInt("key_available", 131);
        busyCode = prefs.getInt("key_busy", 132);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(11,20,38));
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setBackgroundColor(Color.rgb(21,42,70));
        status = new TextView(this); status.setText("🚕 TaxiPilot • Siyata UR5 TEST"); status.setTextColor(Color.WHITE); status.setTextSize(14); status.setPadding(12,13,8,13);
        top.addView(status,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button calib=new Button(this); calib.setText("⚙ الأزرار"); calib.setTextSize(12); top.addView(calib);
        calib.setOnClickListener(v->showButtonSettings());
        root.addView(top,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        web = new WebView(this);
        // JavaScript and DOM storage are needed by the page scripts and the localStorage read in
        // onPageFinished; file and content URL access are turned off.
        WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setGeolocationEnabled(true); s.setMediaPlaybackRequiresUserGesture(false); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        web.setWebViewClient(new WebViewClient(){
            // Returning true cancels the load, so only a URL equal to the origin or beginning with
            // the origin plus a slash stays in the WebView; a host that merely starts with the
            // same text is not accepted.
            @Override public boolean shouldOverrideUrlLoading(WebView v,String u){return !u.startsWith(ORIGIN+"/") && !u.equals(ORIGIN);}
            @Override public void onPageFinished(WebView v,String u){
                status.setText("🚕 TaxiPilot UR5 • اختبار ميداني");
                // The rejoin runs only on the exact driver URL, not on other pages of the same
                // origin.
                if (DRIVER_URL.equals(u)) {
                    // Rejoin with the token saved by startShift if the page has no token yet.
                    String savedToken = prefs.getString("token", "");
                    // Only a 48-character hex token is inserted into the script; other saved
                    // values are ignored.
                    if (savedToken != null && savedToken.matches("[a-fA-F0-9]{48}")) {
                        v.evaluateJavascript("(function(){if(typeof joinWithToken==='function'&&(typeof token!=='string'||!token)){joinWithToken(" + JSONObject.quote(savedToken)
                            + ",localStorage.getItem('taxipilotOfficeName')||'مكتب التكسي');}})();", null);
                    }
                }
            }
        });
        // In both callbacks a trailing slash is stripped from the request origin before the
        // comparison. Unknown resource types are never granted, and an empty list means deny.
        web.setWebChromeClient(new WebChromeClient(){
            // Location is allowed only for the driver origin and only when the app holds fine
            // location; the final false means the decision is not remembered, so each prompt is
            // checked again.
            @Override public void onGeolocationPermissionsShowPrompt(String o,GeolocationPermissions.Callback c){c.invoke(o,ORIGIN.equals(o.replaceAll("/$",""))&&hasPermission(Manifest.permission.ACCESS_FINE_LOCATION),false);}            
            // Grant capture resources only to the driver origin and only those the app itself holds.
            @Override public void onPermissionRequest(PermissionRequest r){runOnUiThread(()->{String origin=r.getOrigin().toString().replaceAll("/$",""); if(!ORIGIN.equals(origin)){r.deny();return;} List<String> g=new ArrayList<>(); for(String x:r.getResources()){ if(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(x)&&hasPermission(Manifest.permission.RECORD_AUDIO)) g.add(x); if(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(x)&&hasPermission(Manifest.permission.CAMERA)) g.add(x);} if(g.isEmpty()) r.deny(); else r.grant(g.toArray(new String[0]));});}
        });
        // The bridge object is exposed to every page this WebView loads, which
        // shouldOverrideUrlLoading limits to the driver origin.
        web.addJavascriptInterface(new NativeBridge(), "TaxiDevice");
        root.addView(web,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        setContentView(root);
        // Permissions are requested before the page loads; services start later, from startShift,
        // onResume or onRequestPermissionsResult.
        checkPermissions();
        web.loadUrl(DRIVER_URL);
        prefs.getString("token", "");
    }

    private boolean hasPermission(String p){return checkSelfPermission(p)==PackageManager.PERMISSION_GRANTED;}
    /**
     * Collects only the permissions still missing and asks for them in one request with code 1001;
     * notification permission is added only on API 33 or higher, where it exists as a runtime
     * permission.
     */
    private void checkPermissions(){List<String> m=new ArrayList<>(); for(String p:new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA}) if(!hasPermission(p))m.add(p); if(Build.VERSION.SDK_INT>=33&&!hasPermission(Manifest.permission.POST_NOTIFICATIONS))m.add(Manifest.permission.POST_NOTIFICATIONS); if(!m.isEmpty())requestPermissions(m.toArray(new String[0]),1001);}      
    /**
     * After the user answers, services start only when a shift token is already saved, each one
     * only if its own permission is now held.
     */
    @Override public void onRequestPermissionsResult(int c,String[] p,int[] r){super.onRequestPermissionsResult(c,p,r); if(c==1001&&!prefs.getString("token", "").isEmpty()){if(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))startTracker(); if(hasPermission(Manifest.permission.RECORD_AUDIO))startRadioService();}}

    @Override protected void onResume(){
        super.onResume();
        // The flag keeps a second onResume from registering the same receiver twice.
        if(!radioEventsRegistered){
            IntentFilter f=new IntentFilter("com.dorrezo.taxipilot.ur5trial.radio.EVENT_STATUS");
            f.addAction("com.dorrezo.taxipilot.gps.SYNC_READY");
            // On API 33 and later the receiver is registered as not exported, so only broadcasts
            // from this app are delivered.
            if(Build.VERSION.SDK_INT>=33) registerReceiver(radioEvents,f,Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(radioEvents,f);
            radioEventsRegistered=true;
        }
        // While a shift token is saved, bring the radio and GPS services back up.
        if (!prefs.getString("token", "").isEmpty()) {
            if(hasPermission(Manifest.permission.RECORD_AUDIO)) startRadioService();
            if(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) startTracker();
        }
    }
    /**
     * Unregistering before super.onPause pairs with the registration in onResume and clears the
     * flag so the next resume registers again.
     */
    @Override protected void onPause(){ if(radioEventsRegistered){unregisterReceiver(radioEvents);radioEventsRegistered=false;} super.onPause(); }

    private void startRadioService(){
        // Without microphone permission the radio service is not started and the user sees a toast
        // instead.
        if(!hasPermission(Manifest.permission.RECORD_AUDIO)){
            Toast.makeText(this,"يجب السماح بالميكروفون لبدء اللاسلكي",Toast.LENGTH_LONG).show();
            return;
        }
        Intent i=new Intent(this,RadioService.class);
        startForegroundService(i);
    }
    private void emitRadioControl(String action){
        // Setting the package confines delivery to receivers inside this app.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }
    private void emitUr5Status(boolean available){
        // The "source" extra marks the event as coming from the activity rather than another
        // sender.
        Intent i = new Intent(available ? "com.dorrezo.taxipilot.ur5trial.radio.STATUS_AVAILABLE" : "com.dorrezo.taxipilot.ur5trial.radio.STATUS_BUSY")
            .setPackage(getPackageName()).putExtra("source", "activity");
        sendBroadcast(i);
        // Updates the page's status label directly, if that element exists, so the screen reflects
        // the key press without waiting for the server.
        executeJs("var label=document.getElementById('currentStatus');if(label)label.textContent=" + JSONObject.quote(available ? "🟢 فارغ — متاح للطلبات" : "🔴 مع طلب — مشغول") + ";");
    }
    /**
     * The "START" action tells TrackingService which request this is; prepareEndShift and
     * requestGpsSync send other actions to the same service.
     */
    private void startTracker(){Intent i=new Intent(this,TrackingService.class);i.setAction("START");startForegroundService(i);}     
    private void stopTracker(){stopService(new Intent(this,TrackingService.class));}

    // G.711 mu-law encoding of one 16-bit PCM sample.
    private static int compressMuLaw(short sample){
        // Keeps the sign bit, uses the magnitude and adds the bias 0x84, capped at 32635 so the
        // sum stays within 15 bits.
        int s=(sample<0)?0x0080:0x0000; int v=(sample<0)?-sample:sample; v=Math.min(32635,v+0x84);
        // Finds the exponent from the highest set bit between bit 14 and bit 7; e.g. for sample
        // 1000, v = 1132 and the first set bit checked is 0x400, giving e = 3.
        int e=7; for(int mask=0x4000; e>0&&(v&mask)==0; e--, mask>>=1);
        // Takes four mantissa bits below the leading one and inverts the byte; for 1000 this gives
        // (1132 >> 6) & 0x0f = 1, then ~(0x31) & 0xff = 0xCE.
        return (~(s|(e<<4)|((v>>(e+3))&0x0f)))&0xff;
    }
    /**
     * May be called from the mic thread, so the page callback is posted to the UI thread, where
     * WebView calls belong.
     */
    private void audioError(String reason){ android.util.Log.w("TaxiPilotAudio", reason); runOnUiThread(()-> { if(web!=null) web.evaluateJavascript("window.onNativeMicError&&window.onNativeMicError("+JSONObject.quote(reason)+")",null); }); }
    /**
     * Synchronized with stopNativeMic and the mic thread's cleanup so session fields change one
     * step at a time; a second start while running does nothing.
     */
    private synchronized void startNativeMic(){
        if(nativeMicRunning) return;
        if(!hasPermission(Manifest.permission.RECORD_AUDIO)){ audioError("لم يمنح Android صلاحية الميكروفون"); return; }
        try{
            int min=android.media.AudioRecord.getMinBufferSize(16000, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
            // A zero or negative size means the device cannot record 16 kHz mono 16-bit PCM, and
            // the outer catch reports it.
            if(min<=0) throw new IllegalStateException("AudioRecord buffer unavailable");
            android.media.AudioRecord r=null;
            // Try VOICE_COMMUNICATION first, then fall back to the plain MIC source.
            int[] sources=new int[]{android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION, android.media.MediaRecorder.AudioSource.MIC};
            for(int source:sources){
                try{
                    // The buffer is at least 4096 bytes even when the reported minimum is smaller.
                    r=new android.media.AudioRecord(source,16000,android.media.AudioFormat.CHANNEL_IN_MONO,android.media.AudioFormat.ENCODING_PCM_16BIT,Math.max(min,4096));
                    // A source that builds but does not initialize is released before the next
                    // source is tried.
                    if(r.getState()==android.media.AudioRecord.STATE_INITIALIZED) break; r.release(); r=null;
                }catch(Exception ignored){ if(r!=null){r.release();r=null;} }
            }
            if(r==null) throw new IllegalStateException("Microphone hardware could not initialize");
            // A recorder that does not reach the recording state is released here before the error
            // goes to the outer catch.
            r.startRecording(); if(r.getRecordingState()!=android.media.AudioRecord.RECORDSTATE_RECORDING){r.release(); throw new IllegalStateException("Microphone could not start recording");}
            // The session is published before the thread starts, so the thread's loop test
            // nativeRecorder == active holds from its first pass.
            nativeRecorder=r; nativeMicRunning=true; if(web!=null) web.evaluateJavascript("window.onNativeMicReady&&window.onNativeMicReady()",null);
            // Each thread keeps its own recorder, so an old thread that outlives a restart
            // compares against the newer nativeRecorder and stops.
            final android.media.AudioRecord active=r;
            nativeMicThread=new Thread(()->{
                byte[] buf=new byte[1280]; // 40 ms 16-bit PCM mono
                // Once stopNativeMic clears the flag, or a newer session holds nativeRecorder, a
                // failed read just ends the loop; only a failure while still running is reported.
                try{ while(nativeMicRunning&&nativeRecorder==active){ int n=active.read(buf,0,buf.length); if(n<=0){ if(nativeMicRunning&&nativeRecorder==active) throw new IllegalStateException("AudioRecord read "+n); break; }
                    // For a full read of 1280 bytes the frame is 3 + 640 = 643 bytes, one byte for
                    // each 16-bit sample.
                    byte[] frame=new byte[3+(n/2)]; frame[0]='T';frame[1]='P';frame[2]=0x10; // header; payload is 16 kHz mu-law mono
                    // Rebuilds each sample from two little-endian bytes: the low byte is masked to
                    // unsigned, and the high byte keeps its sign when shifted.
                    for(int i=0,o=3;i+1<n;i+=2,o++) frame[o]=(byte)compressMuLaw((short)((buf[i]&0xff)|(buf[i+1]<<8)));
                    // NO_WRAP keeps the Base64 on one line, and its characters need no escaping
                    // inside the single-quoted JavaScript string below.
                    String b64=Base64.encodeToString(frame,Base64.NO_WRAP);
                    // The session is checked again on the UI thread, so frames still queued when
                    // the mic stops or restarts are dropped.
                    runOnUiThread(()->{ if(nativeMicRunning&&nativeRecorder==active&&web!=null) web.evaluateJavascript("window.onTaxiNativeFrame&&window.onTaxiNativeFrame('"+b64+"')",null); });
                }
                } catch(Exception e){ if(nativeMicRunning&&nativeRecorder==active) audioError("تعذّر التقاط الصوت: "+e.getMessage()); }
                // The field and the flag are cleared only while they still belong to this session.
                finally{ try{active.stop();}catch(Exception ignored){} active.release(); synchronized(MainActivity.this){ if(nativeRecorder==active){ nativeRecorder=null; nativeMicRunning=false; } } }
            },"TaxiPilot-NativeMic"); nativeMicThread.start();
        }catch(Exception e){ nativeMicRunning=false; audioError("خطأ ميكروفون Android: "+e.getMessage()); }
    }
    /**
     * Only clears the flag and stops the recorder; releasing the recorder and clearing
     * nativeRecorder are left to the mic thread's finally block, and the loop exits when it next
     * checks the flag.
     */
    private synchronized void stopNativeMic(){ nativeMicRunning=false; android.media.AudioRecord r=nativeRecorder; if(r!=null){ try{r.stop();}catch(Exception ignored){} } }
    /**
     * Does nothing once onDestroy has cleared the WebView.
     */
    private void executeJs(String script){ if(web!=null) web.evaluateJavascript(script, null); }     

    private void showButtonSettings(){
        // Reads the same preferences file that prefs points to.
        boolean legacyPtt = getSharedPreferences("taxipilot", MODE_PRIVATE).getBoolean("ptt_legacy_broadcasts",false);
        // Menu positions are fixed and the click handler depends on them: 0 to 3 capture or test a
        // key, 4 to 7 open the toggles and diagnostics, and 8 is appended below. The label at
        // index 4 depends on whether the lowercase model, brand and manufacturer string matches
        // the pattern: on a match it reflects ur5_ptt_disabled, otherwise the legacy broadcast
        // flag.
        String[] base={"تعيين زر اللاسلكي PTT","تعيين زر «فارغ»","تعيين زر «مع طلب»","فحص أرقام الأزرار",
            (((Build.MODEL+" "+Build.BRAND+" "+Build.MANUFACTURER).toLowerCase(java.util.Locale.US).matches(".*(ur5|siyata).*") ? (prefs.getBoolean("ur5_ptt_disabled",false)?"تمكين":"إيقاف") : (legacyPtt?"إيقاف":"تمكين"))+" زر PTT الصناعي"),
            "طريقة إمكانية الوصول القديمة (اختيارية)",
            "🧪 اختبار زر رفع الصوت والشاشة سوداء (ضغطتان لبدء الحديث)",
            "📊 تشخيص آخر ضغطة زر"};
        // base has eight entries, so the copy adds one slot and index 8 is the last item.
        String[] items=Arrays.copyOf(base,base.length+1);
        items[8]=prefs.getBoolean("ur5_status_key_filter",false) ? "🔐 أزرار الحالات على شاشة القفل: مفعّلة" : "🔐 تمكين أزرار الحالات والشاشة مغلقة";
        // Each branch for w from 4 to 8 returns, so only taps 0 to 3 reach the capture code at the
        // end.
        new AlertDialog.Builder(this).setTitle("تعيين أزرار جهاز Siyata UR5").setItems(items,(d,w)->{
            if(w==8){
                boolean enabled=prefs.getBoolean("ur5_status_key_filter",false);
                new AlertDialog.Builder(this).setTitle("أزرار فارغ / مع طلب والشاشة مغلقة")
                    .setMessage("يستقبل TaxiPilot فقط الزرين اللذين عيّنتهما لحالتي «فارغ» و«مع طلب» خلال الشفت. يلزم تفعيل خدمة إمكانية الوصول TaxiPilot مرة واحدة من إعدادات Android بواسطة مسؤول الجهاز. لا تقرأ الخدمة أي نصوص أو محتوى شاشة، وقد تمنع بعض إصدارات UR5 استقبال الأزرار والشاشة مقفلة؛ جرّبها على الجهاز الفعلي.")
                    .setNegativeButton("إلغاء",null)
                    .setNeutralButton("تعطيل",(x,y)->{prefs.edit().putBoolean("ur5_status_key_filter",false).apply(); Toast.makeText(this,"تم تعطيل التقاط أزرار الحالات بالخلفية",Toast.LENGTH_LONG).show();})
                    .setPositiveButton(enabled?"فتح إعدادات الخدمة":"تفعيل ثم فتح الإعدادات",(x,y)->{prefs.edit().putBoolean("ur5_status_key_filter",true).apply(); try{startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));}catch(Exception e){Toast.makeText(this,"افتح إعدادات إمكانية الوصول يدويًا",Toast.LENGTH_LONG).show();}})
                    .show();
                return;
            }
            // Repeats the model check used for the menu label, so the action matches the label the
            // user tapped.
            if(w==4){
                String model=(Build.MODEL+" "+Build.BRAND+" "+Build.MANUFACTURER).toLowerCase(java.util.Locale.US);
                boolean ur5=model.contains("ur5")||model.contains("siyata");
                if(ur5){
                    boolean disabled=prefs.getBoolean("ur5_ptt_disabled",false);
                    prefs.edit().putBoolean("ur5_ptt_disabled",!disabled).apply();
                    // The radio service is started again only during a shift, when a token is
                    // saved.
                    if(!prefs.getString("token", "").isEmpty()) startRadioService();
                    Toast.makeText(this,disabled?"تم تفعيل أزرار UR5 الصناعية":"تم تعطيل أزرار UR5 الصناعية",Toast.LENGTH_LONG).show();
                } else if(legacyPtt){
                    prefs.edit().putBoolean("ptt_legacy_broadcasts",false).apply(); startRadioService(); Toast.makeText(this,"تم تعطيل زر PTT الصناعي",Toast.LENGTH_SHORT).show();
                } else {
                    new AlertDialog.Builder(this).setTitle("أمان أزرار اللاسلكي")
                        .setMessage("تفعيل توافق Android القديم لأجهزة اللاسلكي يسمح باستقبال رسائل زر PTT الصناعية. فعّله فقط على جهاز Siyata مخصص ومُدار، دون تطبيقات أخرى غير موثوقة. لا تفعله على هاتف شخصي.")
                        .setNegativeButton("إلغاء",null)
                        .setPositiveButton("موافق — تمكين",(x,y)->{prefs.edit().putBoolean("ptt_legacy_broadcasts",true).apply(); startRadioService(); Toast.makeText(this,"تم تفعيل زر PTT الصناعي",Toast.LENGTH_SHORT).show();})
                        .show();
                }
                return;
            }
            // usingVolumeKey adds a hint to the message when the PTT key is not volume up, because
            // this option works only with the chosen key.
            if(w==5){ boolean previous=prefs.getBoolean("ptt_volume_key_filter",false), usingVolumeKey=prefs.getInt("key_ptt",133)==KeyEvent.KEYCODE_VOLUME_UP;
                String volumeDetails="هذه ميزة اختيارية لاستقبال زر رفع الصوت أثناء الشفت. الخدمة لا تطلب قراءة محتوى الشاشة، وتعمل فقط مع الزر المختار. بعض هواتف Android لا ترسل الزر عند انطفاء الشاشة نهائيًا. عند تفعيلها لن يرفع الزر صوت الوسائط أثناء الشفت."+(!usingVolumeKey?"\nعين زر اللاسلكي على رفع الصوت أولًا.":"");
                new AlertDialog.Builder(this).setTitle("PTT والشاشة مقفلة").setMessage(volumeDetails)
                .setNegativeButton("إلغاء",null).setNeutralButton("إيقاف",(x,y)->prefs.edit().putBoolean("ptt_volume_key_filter",false).apply())
                .setPositiveButton(!previous?"موافقة وفتح الإعدادات":"فتح إعدادات الخدمة",(x,y)->{prefs.edit().putBoolean("ptt_volume_key_filter",true).apply(); try{startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));}catch(Exception e){Toast.makeText(this,"افتح إعدادات إمكانية الوصول يدويًا",Toast.LENGTH_LONG).show();}}).show();
                return;
            }
            if(w==6){
                boolean enabled=prefs.getBoolean("ptt_media_volume_toggle",false); boolean usingVolumeKey=prefs.getInt("key_ptt",133)==KeyEvent.KEYCODE_VOLUME_UP;
                String testDetails="تجربة مختلفة عن إمكانية الوصول: يستخدم TaxiPilot جلسة الوسائط. اضغط رفع الصوت مرتين بسرعة لتبدأ الكلام، ثم اضغط مرة واحدة للإيقاف. يوجد أيضًا زر لبدء/إيقاف الكلام في إشعار TaxiPilot على شاشة القفل. يتوقف البث التجريبي تلقائيًا بعد 30 ثانية. هذه الطريقة قد لا تستقبل زر الصوت على بعض هواتف Samsung عندما تكون الشاشة سوداء. وقد تؤثر مؤقتًا في تحكم الصوت؛ يمكنك تعطيلها في أي وقت."+(!usingVolumeKey?"\n⚠️ عيّن زر PTT على رفع الصوت من قائمة الأزرار أولًا.":"");
                new AlertDialog.Builder(this).setTitle("اختبار الشاشة السوداء").setMessage(testDetails)
                    .setNegativeButton("إلغاء",null)
                    .setNeutralButton("تعطيل الاختبار",(x,y)->{prefs.edit().putBoolean("ptt_media_volume_toggle",false).apply(); if(!prefs.getString("token", "").isEmpty()) startRadioService(); Toast.makeText(this,"تم تعطيل اختبار زر الصوت بالخلفية",Toast.LENGTH_LONG).show();})
                    .setPositiveButton(enabled?"إعادة تفعيل":"أوافق — تفعيل الاختبار",(x,y)->{prefs.edit().putBoolean("ptt_media_volume_toggle",true).putBoolean("ptt_volume_key_filter",false).apply(); if(!prefs.getString("token", "").isEmpty()) startRadioService(); Toast.makeText(this,"جرّب ضغطتين سريعتين للبدء وضغطة واحدة للإيقاف",Toast.LENGTH_LONG).show();})
                    .show();
                return;
            }
            if(w==7){
                // A timestamp of 0 means no event was recorded, and the dialog shows a dash
                // instead of a time.
                long sAt=prefs.getLong("ur5_last_status_at",0); String sEvent=prefs.getString("ur5_last_status_event","لم يصل حدث زر حالة");
                long hAt=prefs.getLong("ur5_last_ptt_at",0); String hAction=prefs.getString("ur5_last_ptt_action","لم يصل حدث زر صناعي");
                String build=Build.MANUFACTURER+" / "+Build.MODEL; long at=prefs.getLong("media_last_event_at",0); String event=prefs.getString("media_last_event","لم يصل أي حدث بعد");
                // The media event shows a full date and time; the status and PTT events below show
                // only the time of day.
                String time=at>0?new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss",java.util.Locale.US).format(new java.util.Date(at)):"—";
                new AlertDialog.Builder(this).setTitle("تشخيص زر اللاسلكي")
                    .setMessage("طراز الجهاز: "+build+"\nنسخة UR5: "+"نعم"+"\nآخر زر حالة: "+sEvent+"\nوقت زر الحالة: "+(sAt>0?new java.text.SimpleDateFormat("HH:mm:ss",java.util.Locale.US).format(new java.util.Date(sAt)):"—")+"\nآخر حدث PTT صناعي: "+hAction+"\nوقت الحدث الصناعي: "+(hAt>0?new java.text.SimpleDateFormat("HH:mm:ss",java.util.Locale.US).format(new java.util.Date(hAt)):"—")+"\nآخر حدث الوسائط: "+event+"\nالوقت: "+time+"\n\nاضغط زر PTT والشاشة مضاءة ثم مقفلة، وافتح هذه الصفحة وصوّرها. لا تحتوي على كلمات مرور.")
                    .setPositiveButton("إغلاق",null).show();
                return;
            }
            // Taps 0, 1 and 2 capture the PTT, available and busy keys; tap 3 enters test mode,
            // which only reports the code.
            captureAction = w==0?"ptt":w==1?"available":w==2?"busy":"test";
            status.setText("اضغط الآن الزر الفعلي الذي تريد تعيينه...");
            Toast.makeText(this,"اضغط الزر الفعلي الآن. يمكن إغلاق الوضع بالعودة للخلف.",Toast.LENGTH_LONG).show();
        }).setNegativeButton("إلغاء",(a,b)->{}).show();
    }

    /**
     * Capture mode takes the first non-repeated key down other than BACK, either showing its key
     * and scan codes or saving it as the chosen role, and then leaves capture mode. BACK cancels
     * capture without saving. Both cases consume the event, so a captured key has no other effect.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){int k=e.getKeyCode(); if(captureAction!=null&&e.getAction()==KeyEvent.ACTION_DOWN&&e.getRepeatCount()==0&&k!=KeyEvent.KEYCODE_BACK){ if("test".equals(captureAction)){Toast.makeText(this,"Key: "+k+" • Scan: "+e.getScanCode(),Toast.LENGTH_LONG).show();captureAction=null;}else{if("ptt".equals(captureAction)){pttCode=k;prefs.edit().putInt("key_ptt",k).apply();}else if("available".equals(captureAction)){availableCode=k;prefs.edit().putInt("key_available",k).apply();}else if("busy".equals(captureAction)){busyCode=k;prefs.edit().putInt("key_busy",k).apply();}Toast.makeText(this,"تم حفظ الزر "+captureAction+" (Code "+k+")",Toast.LENGTH_LONG).show();captureAction=null;} status.setText("🚕 TaxiPilot • أزرار الجهاز جاهزة"); return true;} if(captureAction!=null&&k==KeyEvent.KEYCODE_BACK&&e.getAction()==KeyEvent.ACTION_DOWN){captureAction=null;status.setText("🚕 TaxiPilot");  return true;}
        // PTT is checked before the status keys, so if one code is set for both roles it acts as
        // PTT on the first press.
        if(k==pttCode){
            // Auto-repeat downs of the held PTT key match neither branch and reach the default
            // dispatch at the end.
            if(e.getAction()==KeyEvent.ACTION_DOWN && e.getRepeatCount()==0){
                pttPressed=true;
                emitRadioControl("com.dorrezo.taxipilot.ur5trial.radio.PTT_DOWN");
                return true;
            }
            // Every PTT key up is consumed, but PTT_UP is sent only when pttPressed shows a
            // matching down was sent.
            if(e.getAction()==KeyEvent.ACTION_UP){ if(pttPressed){pttPressed=false;emitRadioControl("com.dorrezo.taxipilot.ur5trial.radio.PTT_UP");} return true; }
        }
        // A status key sends available when it matches availableCode and busy otherwise; only the
        // first down of a press counts.
        if((k==availableCode||k==busyCode)&&e.getAction()==KeyEvent.ACTION_DOWN&&e.getRepeatCount()==0){emitUr5Status(k==availableCode);return true;}
        return super.dispatchKeyEvent(e);
    }
    /**
     * Back moves through the page history first and leaves the activity only when there is no
     * earlier page.
     */
    @Override public void onBackPressed(){if(web!=null&&web.canGoBack())web.goBack();else super.onBackPressed();}    
    /**
     * The mic is stopped before the WebView is destroyed, and web is set to null so later receiver
     * callbacks and queued frames see the null and skip the page.
     */
    @Override protected void onDestroy(){stopNativeMic();if(web!=null){web.removeJavascriptInterface("TaxiDevice");web.destroy();web=null;}super.onDestroy();}     

    /**
     * Methods marked JavascriptInterface run on a WebView background thread, not the UI thread, so
     * methods that touch views or the mic post their work with runOnUiThread.
     */
    public class NativeBridge {
        @JavascriptInterface
        public void startRadioTalk() { emitRadioControl("com.dorrezo.taxipilot.ur5trial.radio.PTT_DOWN"); }

        @JavascriptInterface
        public void stopRadioTalk() { emitRadioControl("com.dorrezo.taxipilot.ur5trial.radio.PTT_UP"); }

        @JavascriptInterface
        public void startMicrophone() { runOnUiThread(MainActivity.this::startNativeMic); }

        @JavascriptInterface
        public void stopMicrophone() { runOnUiThread(MainActivity.this::stopNativeMic); }

        // Saves a valid shift token and starts the radio and GPS services.
        @JavascriptInterface
        public void startShift(String shiftToken) {
            // Only 48 lowercase hex characters are accepted; anything else, including null, is
            // ignored without saving.
            if (shiftToken == null || !shiftToken.matches("[0-9a-f]{48}")) return;
            // The token is saved before the permission request below, so
            // onRequestPermissionsResult finds it and can start the tracker once location is
            // granted.
            prefs.edit().putString("token", shiftToken).apply();
            runOnUiThread(() -> {
                startRadioService();
                if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) startTracker();
                else checkPermissions();
            });
        }

        @JavascriptInterface
        public void requestGpsSync() {
            runOnUiThread(() -> {
                // Without a saved token no shift is running, and the flush request is dropped.
                if (prefs.getString("token", "").isEmpty()) return;
                Intent i = new Intent(MainActivity.this, TrackingService.class);
                i.setAction("com.dorrezo.taxipilot.gps.FLUSH_NOW");
                startForegroundService(i);
            });
        }

        @JavascriptInterface
        public void prepareEndShift() {
            runOnUiThread(() -> {
                // Without location permission there is nothing to sync, so the page is told at
                // once that the sync is ready and its end-of-shift flow can continue.
                if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (web != null) web.evaluateJavascript(
                        "window.onNativeGpsSyncReady&&window.onNativeGpsSyncReady()", null);
                    return;
                }
                Intent i = new Intent(MainActivity.this, TrackingService.class);
                // Otherwise the page waits for a SYNC_READY broadcast, which radioEvents forwards
                // to the same page callback.
                i.setAction("com.dorrezo.taxipilot.gps.FINAL_SYNC");
                startForegroundService(i);
            });
        }

        @JavascriptInterface
        public void endShift() {
            // Clearing the token first keeps onResume and the permission handler from starting the
            // services again after this shift ends.
            prefs.edit().remove("token").apply();
            runOnUiThread(() -> {
                // Both services are stopped on the UI thread after the token is gone.
                stopService(new Intent(MainActivity.this, RadioService.class));
                stopTracker();
            });
        }
    }
}
