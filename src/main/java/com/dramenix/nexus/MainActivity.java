/*
 * Hosts the app in one full-screen WebView that opens on a bundled start page and then loads a
 * remote base URL chosen from preferences, answering GETs for that origin from bundled web assets
 * when it can. Page JavaScript reaches native code through a Bridge registered as LaraApp: it
 * picks a custom server, triggers navigation, drives 16 kHz mono microphone capture into the
 * shared AudioState, gets recorded clips back as Base64 WAV, saves files and starts API requests
 * on new threads. Bridge methods run on a WebView background thread, so work that touches the
 * WebView or toasts is posted with runOnUiThread. Downloads go through DownloadManager with their
 * ids kept in downloadIds. The lifecycle methods pause, resume, save and destroy the WebView, and
 * onDestroy also stops capture.
 */
package com.dramenix.nexus;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ServiceWorkerController;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

import unnamed.AudioCaptureLoop;
import unnamed.AudioState;
import unnamed.ChromeClient;
import unnamed.DownloadCompleteReceiver;
import unnamed.DownloadHandler;
import unnamed.PageClient;
import unnamed.PageTimeoutTask;
import unnamed.ServiceWorkerInterceptor;

public class MainActivity extends Activity {

    // Prefixos de path que nunca servimos dos assets do app.
    public static final String[] BLOCKED_PREFIXES = {"/v1/", "/api/", "/healthz", "/readyz", "/ws", "/docs", "/openapi", "/admin", "/dl/", "/files/", "/media/", "/static/"};
    /**
     * Exact string match against the two built-in server URLs; any other string, even one
     * differing only by a trailing slash, gets the third label. u must be non-null because equals
     * is called on it.
     */
    public static String serverLabel(String u){ return u.equals("https://nexus-host.example")?"publico":(u.equals("https://nexus-host.example:9443")?"reserva":"personalizado"); }

    /**
     * The extension is the text after the last dot, lower-cased, so 'index.HTML' gives 'html' and
     * text/html. With no dot, lastIndexOf gives -1 and the whole path is used as the extension.
     */
    public static String mimeTypeOf(String path){
        int d = path.lastIndexOf('.'); String e = path.substring(d+1).toLowerCase();
        switch (e){
            case "js": case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "html": return "text/html";
            case "json": return "application/json";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "svg": return "image/svg+xml";
            case "ico": return "image/x-icon";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "webmanifest": return "application/manifest+json";
            case "txt": return "text/plain";
        }
        // The platform map is consulted only for extensions missing from the table above, and
        // octet-stream covers anything it does not know.
        String m = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(e);
        return m!=null ? m : "application/octet-stream";
    }

    public WebView webView;
    public SharedPreferences prefs;
    /**
     * Filled with each id returned by DownloadManager.enqueue in startDownload.
     */
    public final HashSet<Long> downloadIds = new HashSet<>();
    public final DownloadCompleteReceiver dlReceiver = new DownloadCompleteReceiver(this);
    /**
     * Completed and cleared in onActivityResult when the REQ_FILE result arrives.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public static final int REQ_FILE = 7;

    /**
     * True until the enter action in BridgeAction sets it to false.
     */
    public boolean startPage = true;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * BridgeAction posts this with a 25-second delay after enter, removing any earlier copy first.
     */
    public final PageTimeoutTask timeoutRunnable = new PageTimeoutTask(this, 0);
    /**
     * Volatile because enter writes these on the bridge thread while other threads may read them.
     */
    public volatile String userName;
    public volatile String userKey;

    @Override @SuppressWarnings("deprecation")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the 'custom' and 'active' keys that getCustomUrl and getBaseUrl read.
        prefs = getSharedPreferences("lara", MODE_PRIVATE);
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#050506"));
        setContentView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setSupportMultipleWindows(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Appends the app token to the default user agent instead of replacing it.
        s.setUserAgentString(s.getUserAgentString() + " LaraApp/2.2.3");

        CookieManager.getInstance().setAcceptCookie(true);
        // Page scripts reach this as LaraApp; its annotated methods run on a WebView background
        // thread, not the UI thread.
        webView.addJavascriptInterface(new Bridge(), "LaraApp");
        // Service worker fetches do not pass through the WebViewClient, so they get their own
        // interceptor built on this activity.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerInterceptor(this));
        webView.setWebViewClient(new PageClient(this));
        webView.setWebChromeClient(new ChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));

        IntentFilter fdl = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver flag argument is only meaningful from Android 13; earlier versions get 0.
        registerReceiver(dlReceiver, fdl, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Context.RECEIVER_EXPORTED : 0);

        // After recreation the saved history is restored instead of reloading the start page.
        if (savedInstanceState != null) webView.restoreState(savedInstanceState);
        else webView.loadUrl("file:///android_asset/start.html");
    }

    public class Bridge {
        // Activity dona desta ponte, usada por BridgeAction.
        final MainActivity activity = MainActivity.this;

        @JavascriptInterface public void go(){ runOnUiThread(new BridgeAction(this, 0)); }
        /**
         * The AudioState.class lock makes micStart and micStop run one at a time, and a second
         * start while running returns true at once. Without RECORD_AUDIO it posts PageTimeoutTask
         * code 1 to the UI thread and reports false.
         */
        @JavascriptInterface public boolean micStart(){
            synchronized(AudioState.class){
                if(AudioState.running) return true;
                if(checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                    runOnUiThread(new PageTimeoutTask(MainActivity.this, 1));
                    return false;
                }
                int rate=16000, chMask=AudioFormat.CHANNEL_IN_MONO, fmt=AudioFormat.ENCODING_PCM_16BIT;
                // The buffer passed below is max(min, 4096) * 2. A minimum of 1280 bytes gives
                // 8192, and 6000 gives 12000; a negative error code also ends at 8192.
                int buf=AudioRecord.getMinBufferSize(rate,chMask,fmt);
                // Tenta VOICE_RECOGNITION, depois MIC e por fim VOICE_COMMUNICATION.
                int[] srcs = {android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION, android.media.MediaRecorder.AudioSource.MIC, android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION};
                // Cleared first so a recorder left over from an earlier run is never taken as this
                // run's success.
                AudioState.recorder=null;
                for(int src: srcs){
                    try{
                        // An uninitialized recorder is released and the next source is tried. A
                        // SecurityException ends the whole start, while other exceptions just move
                        // to the next source.
                        AudioRecord r = new AudioRecord(src, rate, chMask, fmt, Math.max(buf,4096)*2);
                        if(r.getState()==AudioRecord.STATE_INITIALIZED){ AudioState.recorder=r; break; }
                        r.release();
                    }catch(SecurityException se){ return false; }
                    catch(Exception e){ /* tenta a proxima fonte */ }
                }
                if(AudioState.recorder==null) return false;
                try{
                    // Both effects attach to the recorder's audio session. Any failure is
                    // swallowed, so capture still starts without them.
                    if(AcousticEchoCanceler.isAvailable()) (AudioState.echoCanceler=AcousticEchoCanceler.create(AudioState.recorder.getAudioSessionId())).setEnabled(true);
                    if(NoiseSuppressor.isAvailable()) (AudioState.noiseSuppressor=NoiseSuppressor.create(AudioState.recorder.getAudioSessionId())).setEnabled(true);
                }catch(Exception e){}
                // running becomes true before the capture thread starts, so the thread sees it
                // already set.
                AudioState.recorder.startRecording(); AudioState.running=true;
                new Thread(new AudioCaptureLoop(),"lara-mic").start();
                return true;
            }
        }
        @JavascriptInterface public void micStop(){
            // Clears both flags first, then releases the effects and the recorder. Fields are
            // nulled and level zeroed after the try, so the next micStart begins clean even if a
            // release threw; calling it with nothing started only passes the null checks.
            synchronized(AudioState.class){ AudioState.running=false; AudioState.recordingClip=false; try{ if(AudioState.echoCanceler!=null) AudioState.echoCanceler.release(); if(AudioState.noiseSuppressor!=null) AudioState.noiseSuppressor.release(); if(AudioState.recorder!=null){AudioState.recorder.stop(); AudioState.recorder.release();} }catch(Exception e){} AudioState.echoCanceler=AudioState.noiseSuppressor=null; AudioState.recorder=null; AudioState.level=0f; }
        }
        /**
         * The buffer is emptied under its own lock before recordingClip is set, so the clip holds
         * no earlier bytes.
         */
        @JavascriptInterface public void recBegin(){ synchronized(AudioState.buffer){ AudioState.buffer.reset(); } AudioState.recordingClip=true; }
        @JavascriptInterface public float micLevel(){ return AudioState.level; }
        @JavascriptInterface public String recEnd(){
            // The flag is cleared first, then the bytes are copied and the buffer reset under one
            // lock, so the next clip starts empty.
            AudioState.recordingClip=false; byte[] pcm; synchronized(AudioState.buffer){ pcm=AudioState.buffer.toByteArray(); AudioState.buffer.reset(); }
            // constroi WAV em memoria
            java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream(); int rate=16000,channels=1,bits=16; int byteRate=rate*channels*bits/8; int dataLen=pcm.length;
            // The RIFF size is 36 + dataLen because the 44-byte header minus the 8 bytes of RIFF
            // id and size leaves 36. One second of PCM gives dataLen 32000 and a RIFF size of
            // 32036. All integers are written little-endian.
            try{ out.write("RIFF".getBytes()); AudioState.writeIntLittleEndian(out,36+dataLen,4); out.write("WAVEfmt ".getBytes()); AudioState.writeIntLittleEndian(out,16,4); AudioState.writeIntLittleEndian(out,1,2); AudioState.writeIntLittleEndian(out,channels,2); AudioState.writeIntLittleEndian(out,rate,4); AudioState.writeIntLittleEndian(out,byteRate,4); AudioState.writeIntLittleEndian(out,channels*bits/8,2); AudioState.writeIntLittleEndian(out,bits,2); out.write("data".getBytes()); AudioState.writeIntLittleEndian(out,dataLen,4); out.write(pcm); }catch(Exception e){}
            // NO_WRAP keeps the result one line, so it crosses to JavaScript as a single string.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
        /**
         * Only https URLs are stored. Anything else, null included, stores an empty string, which
         * getBaseUrl treats as no custom server.
         */
        @JavascriptInterface public void setCustom(String u){ prefs.edit().putString("custom", (u!=null && u.startsWith("https://"))?u:"").apply(); }
        @JavascriptInterface public String getCustom(){ return getCustomUrl(); }
        @JavascriptInterface public String getUrl(){ return getBaseUrl(); }
        @JavascriptInterface public void settings(){ runOnUiThread(new BridgeAction(this, 1)); }
        @JavascriptInterface public void toast(String m){ showToast(m); }
        /**
         * The name and key are stored before action 2 is posted, so they are set by the time the
         * root reloads.
         */
        @JavascriptInterface public void enter(String name, String key){ userName=name; userKey=key; runOnUiThread(new BridgeAction(this, 2)); }
        /**
         * The Base64 text is decoded here on the bridge thread, before saveFile is reached.
         */
        @JavascriptInterface public void saveBase64(String name, String mime, String b64){ saveFile(name, mime, Base64.decode(b64, Base64.DEFAULT)); }
        @JavascriptInterface public void api(String callbackId, String method, String pathAndBody){
            // Every call gets its own new thread and returns at once; callbackId is passed to
            // AuthRequest along with the method and the path and body.
            new Thread(new AuthRequest(this, method, pathAndBody, callbackId, 0)).start();
        }
    }

    /**
     * The https prefix is checked again on read, so any other stored value reads as empty.
     */
    public final String getCustomUrl(){
        String c = prefs.getString("custom", "");
        return (c!=null && c.startsWith("https://")) ? c : "";
    }
    /**
     * A custom URL wins. Otherwise the 'active' preference selects the alternative server only on
     * an exact match, and any other or missing value selects the default one.
     */
    public final String getBaseUrl(){
        String c = getCustomUrl(); if(!c.isEmpty()) return c;
        String active = prefs.getString("active", "https://nexus-host.example");
        return "https://nexus-host.example:9443".equals(active) ? "https://nexus-host.example:9443" : "https://nexus-host.example";
    }

    // Serve GETs da URL base a partir de assets/web; null deixa a requisicao seguir para a rede.
    public final WebResourceResponse interceptAsset(WebResourceRequest request, boolean spaFallback) {
        try {
            // Only GET requests can be served from assets.
            if (!"GET".equalsIgnoreCase(request.getMethod())) return null;
            Uri url = request.getUrl();
            String full = url.toString();
            String base = getBaseUrl();
            // The URL must equal base or continue with a slash, so a host that merely starts with
            // the base text is not served.
            if (!full.startsWith(base + "/") && !full.equals(base)) return null;
            String path = url.getPath();
            // getPath excludes the query string, so queries never change which asset is picked.
            if (path == null || path.isEmpty()) path = "/";
            // Blocked prefixes always return null and go to the network.
            for (String p : BLOCKED_PREFIXES) if (path.startsWith(p)) return null;
            String rel = path.equals("/") ? "index.html" : path.substring(1);
            String asset = "index.html";
            // A last segment with a dot is treated as a file, so /img/a.png maps to web/img/a.png.
            // Otherwise index.html is served for the root always, and for paths like /chat/room
            // only when spaFallback is true.
            if (rel.substring(rel.lastIndexOf('/') + 1).contains(".")) asset = rel;
            else if (!spaFallback && !path.equals("/")) return null;
            InputStream in;
            // A missing asset returns null, so the request falls through to the server.
            try { in = getAssets().open("web/" + asset); } catch (IOException e) { return null; }
            String mime = mimeTypeOf(asset);
            HashMap<String, String> headers = new HashMap<>();
            // Files under assets/ get a one-year immutable cache; everything else must be
            // revalidated.
            headers.put("Cache-Control", asset.startsWith("assets/") ? "public, max-age=31536000, immutable" : "no-cache");
            headers.put("Access-Control-Allow-Origin", "*");
            // Only text-like types get a charset, and binary types pass null.
            String encoding = (mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json")) ? "utf-8" : null;
            return new WebResourceResponse(mime, encoding, 200, "OK", headers, in);
        } catch (Exception e) { return null; }
    }

    public final void startDownload(String url, String contentDisposition, String mimeType) {
        try{
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // The WebView's cookies for the URL are copied so the download request carries the
            // same session as the page.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) req.addRequestHeader("Cookie", cookies);
            req.setTitle(filename).setDescription("Lara").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
               .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Lara/" + filename);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            long id = dm.enqueue(req);
            downloadIds.add(id);
            // Any failure, including an unparseable URL, ends in a failure toast instead of an
            // exception.
            showToast("Baixando\u2026 (pasta Download/Lara)");
        } catch (Exception e){ showToast("Falha ao baixar: " + e.getMessage()); }
    }

    /**
     * A null or empty type opens the chooser for any app. When no app can open the file, only a
     * toast reports where it was saved.
     */
    public final void openFile(Uri uri, String mimeType) { Intent i=new Intent(Intent.ACTION_VIEW).setDataAndType(uri, (mimeType==null||mimeType.isEmpty())?"*/*":mimeType).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION); try{startActivity(Intent.createChooser(i, "Abrir com"));}catch(Exception e){ showToast("Salvo em Download/Lara (sem app para abrir)"); } }

    public final void saveFile(String name, String mimeType, byte[] data) {
        try {
            // getName keeps only the last path part, so a name like 'a/b/c.txt' becomes 'c.txt'.
            if (name != null) name = new File(name).getName();
            // Empty, dot or dot-dot names are replaced by a timestamped name.
            if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) name = "lara-" + System.currentTimeMillis();
            if (mimeType == null || mimeType.isEmpty()) { mimeType = java.net.URLConnection.guessContentTypeFromName(name); if (mimeType==null) mimeType="application/octet-stream"; }
            // An extension is added only when the name has no dot, so 'report' with
            // application/pdf becomes 'report.pdf'.
            if (!name.contains(".")) { String e = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType); if (e != null) name = name + "." + e; }
            Uri saved;
            // From Android 10 the file goes through MediaStore Downloads. Older versions write
            // straight into the public Download/Lara folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name); cv.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Lara");
                saved = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                try (java.io.OutputStream os = getContentResolver().openOutputStream(saved)){ os.write(data); }
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Lara"); dir.mkdirs();
                File f = new File(dir, name); try (java.io.FileOutputStream os = new java.io.FileOutputStream(f)){ os.write(data); }
                saved = Uri.fromFile(f);
            }
            showToast("Salvo em Download/Lara/" + name);
            openFile(saved, mimeType);
        } catch (Exception e) { showToast("Falha ao salvar: " + e.getMessage()); }
    }

    /**
     * Can be called from any thread, because the toast work is posted through runOnUiThread.
     */
    public final void showToast(String m){ runOnUiThread(new UiAction(this, m, 1)); }

    @Override public final void onActivityResult(int req, int res, Intent data) {
        // parseResult turns a cancelled chooser into a null value. The callback is then nulled so
        // the next chooser can set a new one, and other request codes are ignored.
        if (req == REQ_FILE && filePathCallback != null) { filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data)); filePathCallback = null; return; }
    }

    /**
     * Back walks the WebView history first and leaves the activity only when there is none.
     */
    @Override public final void onBackPressed() { if (webView.canGoBack()) webView.goBack(); else super.onBackPressed(); }

    @Override public final void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); webView.saveState(b); }

    /**
     * resumeTimers and pauseTimers act on every WebView in the process, not only this one.
     */
    @Override public final void onResume() { super.onResume(); try { webView.resumeTimers(); webView.onResume(); } catch (Exception e){} }
    /**
     * The event is sent before pausing, so page scripts can react while their timers still run.
     */
    @Override public final void onPause() { try { webView.evaluateJavascript("window.dispatchEvent(new Event('lara:hidden'))", null); webView.onPause(); webView.pauseTimers(); } catch (Exception e){} super.onPause(); }

    /**
     * A long press on back returns to the bundled start page and consumes the event.
     */
    @Override public final boolean onKeyLongPress(int keyCode, KeyEvent event) { if (keyCode == KeyEvent.KEYCODE_BACK) { webView.loadUrl("file:///android_asset/start.html"); return true; } return super.onKeyLongPress(keyCode, event); }

    /**
     * Capture state lives in the static AudioState, so a fresh Bridge can stop it; this happens
     * before the WebView is destroyed.
     */
    @Override public final void onDestroy() { try { unregisterReceiver(dlReceiver); } catch (Exception e){} new Bridge().micStop(); webView.destroy(); super.onDestroy(); }
}
