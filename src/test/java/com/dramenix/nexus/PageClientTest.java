/*
 * Tests the WebView client's three jobs: serving the panel HTML from the app's assets for
 * main-frame GETs on the base host, routing links by target (download, load in place, external
 * app), and falling back to the start page after a main-frame load error. It also checks the
 * service-worker client registered through ShadowWebViewFactory. Requests are built with
 * request(), which fixes a user gesture and no redirect.
 */
package com.dramenix.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import host.ShadowWebViewFactory;

@RunWith(RobolectricTestRunner.class)
public class PageClientTest {
    static final String BASE = "https://nexus-host.example";
    MainActivity activity;
    WebViewClient client;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(activity.webView).getWebViewClient();
    }

    static WebResourceRequest request(String url, boolean mainFrame, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A GET through the page client; null means the WebView loads from the network as usual.
     */
    WebResourceResponse page(String url, boolean mainFrame) {
        return client.shouldInterceptRequest(activity.webView, request(url, mainFrame, "GET"));
    }

    @Test public void thePanelIsServedFromTheAppsAssets() throws Exception {
        // Both the root and a deeper panel path get the same asset HTML, as UTF-8 with no-cache,
        // containing the password field.
        for (String url : new String[]{BASE + "/", BASE + "/painel/contas"}) {
            WebResourceResponse r = page(url, true);
            assertEquals("text/html", r.getMimeType());
            assertEquals("utf-8", r.getEncoding());
            assertEquals("no-cache", r.getResponseHeaders().get("Cache-Control"));
            assertTrue(new String(r.getData().readAllBytes(), "UTF-8").contains("id=\"password\""));
        }
        // Left to the network: API paths under /v1, requests that are not main frame, other hosts,
        // and non-GET methods.
        assertNull(page(BASE + "/v1/auth/login", true));
        assertNull(page(BASE + "/nada.js", false));
        assertNull(page("https://outro.example/", true));
        assertNull(client.shouldInterceptRequest(activity.webView, request(BASE + "/", true, "POST")));
        // For service workers, /painel is not served, while /index.html is served from the assets.
        assertNull(ShadowWebViewFactory.CONTROLLER.client.shouldInterceptRequest(request(BASE + "/painel", false, "GET")));
        assertEquals("text/html", ShadowWebViewFactory.CONTROLLER.client.shouldInterceptRequest(request(BASE + "/index.html", false, "GET")).getMimeType());
    }

    @Test public void linksAreRoutedByWhereTheyPoint() {
        // A /v1/dl/ link is handed to DownloadManager and consumed; the WebView stays on the start
        // page.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(BASE + "/v1/dl/42", true, "GET")));
        DownloadManager.Request enqueued = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(activity.downloadIds.iterator().next());
        assertEquals(BASE + "/v1/dl/42", shadowOf(enqueued).getUri().toString());
        assertEquals("file:///android_asset/start.html", shadowOf(activity.webView).getLastLoadedUrl());

        // Other paths on the same host load in the WebView itself (false).
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(BASE + "/painel", true, "GET")));

        // Links to other hosts go to an external app through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://outro.example/a", true, "GET")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://outro.example/a", view.getDataString());

        // With checkActivities on, starting an intent nobody handles throws; the app catches it
        // and toasts the URL.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:ana@example.com", true, "GET")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Não abriu: mailto:ana@example.com", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aMainFrameErrorFallsBackToTheStartPage() {
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // Errors on sub-resources and on the start page itself leave the plain start page in
        // place, so a broken start page does not reload in a loop.
        client.onReceivedError(activity.webView, request(BASE + "/app.js", false, "GET"), error);
        client.onReceivedError(activity.webView, request("file:///android_asset/start.html", true, "GET"), error);
        assertEquals("file:///android_asset/start.html", shadowOf(activity.webView).getLastLoadedUrl());
        // A main-frame error on the panel loads the start page with the error description
        // URL-encoded: "::" becomes "%3A%3A".
        client.onReceivedError(activity.webView, request(BASE + "/", true, "GET"), error);
        assertEquals("file:///android_asset/start.html?err=net%3A%3AERR_NAME_NOT_RESOLVED", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
