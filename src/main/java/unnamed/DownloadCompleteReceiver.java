/*
 * Receives download-complete broadcasts and acts only on ids the activity put in downloadIds. A
 * successful download is opened with openFile using its URI and MIME type; any other outcome shows
 * a toast.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dramenix.nexus.MainActivity;

public final class DownloadCompleteReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public DownloadCompleteReceiver(MainActivity activity) { this.activity = activity; }

    @Override public void onReceive(Context c, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        MainActivity a = activity;
        // remove both checks and consumes the id, so a second broadcast for the same id is
        // ignored.
        if (!a.downloadIds.remove(id)) return; // download desta WebView
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // Any exception while querying or opening shows the "Baixado em Download/Lara" toast
        // instead of the failure one.
        try (Cursor cur = dm.query(new DownloadManager.Query().setFilterById(id))) {
            // A missing row or a status other than successful falls through to the failure toast.
            if (cur != null && cur.moveToFirst()) {
                int col = cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                if (cur.getInt(col) == DownloadManager.STATUS_SUCCESSFUL) { a.openFile(dm.getUriForDownloadedFile(id), dm.getMimeTypeForDownloadedFile(id));
                    return; }
            }
            a.showToast("Download falhou (link expirado? toque de novo)");
        } catch (Exception e) { a.showToast("Baixado em Download/Lara"); }
    }
}
