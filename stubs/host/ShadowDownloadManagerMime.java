/*
 * Stand-in for the MIME type that DownloadManager keeps of a download, which Robolectric's
 * DownloadManager does not have: it answers the type that the request was given, else the one
 * that the destination's file name tells.
 */
package host;

import android.app.DownloadManager;
import android.net.Uri;

import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(DownloadManager.class)
public class ShadowDownloadManagerMime extends ShadowDownloadManager {
    @Implementation
    protected String getMimeTypeForDownloadedFile(long id) {
        DownloadManager.Request request = getRequest(id);
        if (request == null) return null;
        ShadowRequest shadow = shadowOf(request);
        if (shadow.getMimeType() != null) return shadow.getMimeType().toString();
        Uri destination = shadow.getDestination();
        return destination == null ? null : URLConnection.guessContentTypeFromName(destination.getLastPathSegment());
    }
}
