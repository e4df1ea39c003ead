/*
 * Tests, under Robolectric, how the app saves, downloads, opens and picks files through its page
 * bridge and WebView hooks. Each test builds a fresh MainActivity, takes the object the page
 * reaches as LaraApp, and checks the effects through shadows: toasts after the main looper runs,
 * chooser intents the activity started, bytes read back through the content resolver, and
 * DownloadManager requests. The helpers use up shared queues, so each save that opens a file needs
 * exactly one opened() call before the next save, or later checks read the wrong intent.
 */
package com.dramenix.nexus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    MainActivity activity;
    /**
     * The bridge object itself; tests call its methods directly, in place of page JavaScript.
     */
    MainActivity.Bridge app;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (MainActivity.Bridge) shadowOf(activity.webView).getJavascriptInterface("LaraApp");
        // Drops whatever setup started, so opened() only sees intents the test itself caused.
        shadowOf(activity).clearNextStartedActivities();
    }

    String lastToast() {
        // Toasts are posted to the main looper; running it first makes the latest toast the one
        // the last call produced.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The file that the last chooser offers to open, after checking that it views it as mime. */
    Uri opened(String mime) {
        // Takes one intent off the started-activity queue, so calling this twice for one save
        // would fail on the second call.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real VIEW intent in EXTRA_INTENT; its type and data are what the
        // viewer gets.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(mime, view.getType());
        return view.getData();
    }

    byte[] read(Uri uri) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    @Test public void toastShowsThePagesText() {
        app.toast("Olá");
        assertEquals("Olá", lastToast());
    }

    @Test public void saveBase64WritesUnderASafeNameAndOpensIt() throws Exception {
        // The "../" parts are dropped and only the last segment is kept, so the file lands
        // directly in Download/Lara as notas.txt.
        app.saveBase64("../../etc/notas.txt", "text/plain", Base64.encodeToString("oi".getBytes(), Base64.NO_WRAP));
        assertEquals("Salvo em Download/Lara/notas.txt", lastToast());
        assertArrayEquals("oi".getBytes(), read(opened("text/plain")));

        // An empty name gets a generated lara-<digits> name, with the extension taken from the
        // MIME type: application/pdf gives ".pdf".
        app.saveBase64("", "application/pdf", "JVBERg==");
        assertTrue(lastToast().matches("Salvo em Download/Lara/lara-\\d+\\.pdf"));
        opened("application/pdf");
        // An empty MIME type is worked out from the name instead: "foto.png" is opened as
        // image/png.
        app.saveBase64("foto.png", "", "AAAA");
        assertEquals("Salvo em Download/Lara/foto.png", lastToast());
        opened("image/png");
    }

    @Test public void downloadsGoByScheme() throws Exception {
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("blob:https://nexus-host.example/1'2", "ua", null, "text/csv", 3);
        assertEquals("window.__laraSaveBlob&&__laraSaveBlob('blob:https://nexus-host.example/1\\'2',null)",
                shadowOf(activity.webView).getLastEvaluatedJavascript());

        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("data:text/plain;base64,b2k=", "ua", null, "text/plain", 2);
        // A base64 data URL is decoded and saved under a generated name, with ".txt" from
        // text/plain; the content must come back as the bytes of "oi".
        assertTrue(lastToast().matches("Salvo em Download/Lara/lara-\\d+\\.txt"));
        assertArrayEquals("oi".getBytes(), read(opened("text/plain")));
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("data:text/plain,ol%C3%A1%20mundo", "ua", null, "text/plain", 10);
        assertArrayEquals("olá mundo".getBytes(StandardCharsets.UTF_8), read(opened("text/plain")));

        String url = "https://nexus-host.example/v1/files/relatorio.pdf";
        // The WebView's cookie for this URL must travel with the DownloadManager request, checked
        // below as a Cookie header.
        CookieManager.getInstance().setCookie(url, "sid=abc");
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "ua", null, "application/pdf", 10);
        assertEquals("Baixando\u2026 (pasta Download/Lara)", lastToast());
        // downloadIds holds the ids of enqueued downloads; this test has only one.
        long id = activity.downloadIds.iterator().next();
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
        assertEquals("relatorio.pdf", request.getTitle().toString());
        // The title is the URL's last segment, and the destination is that name inside the public
        // Download/Lara folder.
        assertTrue(request.getDestination().getPath().endsWith("/Download/Lara/relatorio.pdf"));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=abc")));
    }

    @Test public void aFinishedDownloadIsOpenedAndAFailedOneToasts() {
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        activity.startDownload("https://nexus-host.example/v1/dl/relatorio.pdf", null, null);
        activity.startDownload("https://nexus-host.example/v1/dl/velho.pdf", null, null);
        Long[] ids = activity.downloadIds.toArray(new Long[0]);
        // Sorting gives a fixed order, whatever the iteration order of downloadIds.
        java.util.Arrays.sort(ids);
        shadowOf(shadowOf(dm).getRequest(ids[0])).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(shadowOf(dm).getRequest(ids[1])).setStatus(DownloadManager.STATUS_FAILED);

        // An id the activity did not enqueue is ignored: no viewer is started.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ids[0] + 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ids[0]));
        shadowOf(Looper.getMainLooper()).idle();
        // A successful download is opened from the Uri that DownloadManager reports for it, as
        // application/pdf.
        assertEquals(dm.getUriForDownloadedFile(ids[0]), opened("application/pdf"));

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ids[1]));
        // A failed download only toasts; lastToast runs the looper that delivers the broadcast.
        assertEquals("Download falhou (link expirado? toque de novo)", lastToast());
    }

    /**
     * Two file inputs in a row: the first callback is answered with null when the second chooser
     * opens. The picked result then reaches only the latest callback.
     */
    @Test public void fileInputsOpenAChooserAndGetThePickedFiles() {
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        ValueCallback<Uri[]> one = first::add, two = second::add;
        assertTrue(chrome.onShowFileChooser(activity.webView, one, params));
        assertTrue(chrome.onShowFileChooser(activity.webView, two, params));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        // Two choosers were started. The first is kept to send the result against, and the second
        // is taken off the queue; the result still lands in the second callback.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // MODE_OPEN_MULTIPLE becomes EXTRA_ALLOW_MULTIPLE, and CATEGORY_OPENABLE limits the pick
        // to files that can be opened.
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri picked = Uri.parse("content://media/picked/1");
        // A single pick arrives in getData with no clip data, and is handed over as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, second.get(0));
    }
}
