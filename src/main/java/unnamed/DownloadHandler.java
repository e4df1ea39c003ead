/*
 * Routes WebView downloads by URL scheme. blob: URLs go back to the page's __laraSaveBlob helper,
 * data: URLs are decoded and saved directly, and all other URLs go to the activity's startDownload
 * with the content disposition and MIME type.
 */
package unnamed;

import android.net.Uri;
import android.util.Base64;
import android.webkit.DownloadListener;

import com.dramenix.nexus.MainActivity;

import java.nio.charset.StandardCharsets;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity a) { activity = a; }

    @Override public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
        MainActivity a = activity;
        if (url.startsWith("blob:")) {
            // Backslashes are escaped before quotes so that the added escapes aren't doubled,
            // which keeps the URL inside a single-quoted JS literal.
            String quoted = "'" + url.replace("\\", "\\\\").replace("'", "\\'") + "'";
            a.webView.evaluateJavascript("window.__laraSaveBlob&&__laraSaveBlob(" + quoted + ",null)", null);
        } else if (url.startsWith("data:")) {
            // data: URL — salvar direto, sem segundo download
            int comma = url.indexOf(',');
            // substring(5) skips "data:". For data:image/png;base64,AAAA the header is
            // image/png;base64 and the MIME type is image/png.
            String header = url.substring(5, comma); // image/jpeg;base64
            String m = header.split(";")[0];
                // A ;base64 payload is decoded as base64, any other as percent-encoded text; no file
                // name is passed.
                String body = url.substring(comma + 1);
                a.saveFile(null, m, header.endsWith(";base64") ? Base64.decode(body, Base64.DEFAULT) : Uri.decode(body).getBytes(StandardCharsets.UTF_8));
        } else {
            a.startDownload(url, cd, mime);
        }
    }
}
