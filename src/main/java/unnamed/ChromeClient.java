/*
 * WebChromeClient that passes page permission requests to a UI-thread UiAction in mode 2 and opens
 * the system chooser for file inputs. The pending ValueCallback is kept on the activity, and the
 * chooser is started with request code 7.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dramenix.nexus.MainActivity;
import com.dramenix.nexus.UiAction;

public final class ChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ChromeClient(MainActivity a) { activity = a; }

    @Override public void onPermissionRequest(PermissionRequest req) {
        activity.runOnUiThread(new UiAction(this, req, 2));
    }

    @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
        MainActivity a = activity;
        // Any earlier chooser callback is answered with null first, which cancels that file input
        // instead of leaving it pending.
        if (a.filePathCallback != null) a.filePathCallback.onReceiveValue(null);
        a.filePathCallback = cb;
        Intent it = params.createIntent();
        it.addCategory(Intent.CATEGORY_OPENABLE);
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
            it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // If no activity can handle the chooser, the stored callback is dropped and false is
        // returned so the WebView knows this client did not take the request.
        try { a.startActivityForResult(Intent.createChooser(it, "Anexar"), MainActivity.REQ_FILE); return true; }
        catch (Exception e) { a.filePathCallback = null; return false; }
    }
}
