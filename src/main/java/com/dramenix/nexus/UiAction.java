/*
 * Runnable posted to the UI thread in which mode picks the action and owner and payload are cast
 * to the types that mode expects. Mode 0 runs a script in the bridge's WebView, mode 1 shows a
 * long toast, and any other value answers a page's audio-capture permission request.
 */
package com.dramenix.nexus;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import unnamed.ChromeClient;

public final class UiAction implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object payload;

    public UiAction(Object o, Object p, int mode) {
        this.mode = mode; owner = o; payload = p;
    }

    @Override public void run() {
        switch (mode) {
            case 0: { MainActivity.Bridge b = (MainActivity.Bridge) owner; String script = (String) payload; b.activity.webView.evaluateJavascript(script, null);
            break; }
            case 1: { MainActivity a = (MainActivity) owner; String m = (String) payload; Toast.makeText(a, m, Toast.LENGTH_LONG).show();
            break; }
            // The page gets audio capture only if the app already holds RECORD_AUDIO. Otherwise
            // the system dialog starts with request code 2 and this request is denied, so the page
            // must ask again after the user answers.
            default: { ChromeClient c = (ChromeClient) owner; PermissionRequest req = (PermissionRequest) payload; if (c.activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) req.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}); else { c.activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2); req.deny(); } // sem permissão: pede ao sistema e recusa o pedido da página
            break; }
        }
    }
}
