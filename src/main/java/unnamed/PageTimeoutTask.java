/*
 * Delayed task with two modes: mode 0 abandons a panel that has not finished loading, and any
 * other mode asks the system for the microphone permission.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;

import com.dramenix.nexus.MainActivity;

public final class PageTimeoutTask implements Runnable {
    public final int mode;

    public final Activity activity;

    public PageTimeoutTask(Activity a, int mode) { this.mode = mode; activity = a; }

    @Override public void run() {
        // Mode 0 acts only when the WebView is off the start page and userName is still set, which
        // means the login was never filled in. It clears the credentials before loading the start
        // page so they can't be filled into a later page.
        switch (mode) {
            // painel não terminou de carregar a tempo: volta à tela inicial com o erro
            case 0: { MainActivity a = (MainActivity) activity; if (!a.startPage && a.userName != null) { a.userName = null; a.userKey = null; a.webView.stopLoading(); a.webView.loadUrl("file:///android_asset/start.html?err=" + Uri.encode("painel não carregou em 25 s")); }
            break; }
            // Request code 2 is the same one UiAction uses for its microphone dialog.
            default: { activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2); }
        }
    }
}
