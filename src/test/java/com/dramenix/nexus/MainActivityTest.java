/*
 * Tests how MainActivity wires its WebView at start, what it does over its lifecycle, how back and
 * the bridge's go, settings and enter move between the start page and the panel, and how the login
 * fill and its timeout behave. Timing is driven by idling Robolectric's main looper for set
 * durations. The order of steps matters: enter only loads the panel, while the credential script
 * and the service-worker cleanup run on onPageFinished, depending on the stored "bundle"
 * preference.
 */
package com.dramenix.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;

import host.ShadowWebViewFactory;
import unnamed.ChromeClient;
import unnamed.AudioState;
import unnamed.DownloadHandler;
import unnamed.PageClient;
import unnamed.ServiceWorkerInterceptor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startScreenJoinsTheWebViewAndLoadsTheStartPage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(a.webView);
        // The start page is a local asset; the panel is only loaded on request.
        assertEquals("file:///android_asset/start.html", web.getLastLoadedUrl());
        assertTrue(a.webView.getSettings().getJavaScriptEnabled());
        // The user agent gets " LaraApp/2.2.3" appended to WebView's default.
        assertTrue(a.webView.getSettings().getUserAgentString().endsWith(" LaraApp/2.2.3"));
        assertTrue(web.getJavascriptInterface("LaraApp") instanceof MainActivity.Bridge);
        assertTrue(web.getWebViewClient() instanceof PageClient);
        assertTrue(web.getWebChromeClient() instanceof ChromeClient);
        assertTrue(web.getDownloadListener() instanceof DownloadHandler);
        // The service-worker client is set on the controller that WebViewFactory's provider
        // returns, so service-worker requests go through it too.
        assertTrue(ShadowWebViewFactory.CONTROLLER.client instanceof ServiceWorkerInterceptor);
        // The download receiver is registered on the application for ACTION_DOWNLOAD_COMPLETE.
        assertTrue(shadowOf(a.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver == a.dlReceiver && w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        // Notification permission is asked for at startup.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test public void lifecycleHidesPausesAndUnregisters() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertTrue(shadowOf(a.webView).wasOnResumeCalled());
        c.pause();
        // Before the WebView is paused, the page is told it went hidden with a "lara:hidden"
        // event.
        assertEquals("window.dispatchEvent(new Event('lara:hidden'))", shadowOf(a.webView).getLastEvaluatedJavascript());
        assertTrue(shadowOf(a.webView).wasOnPauseCalled());
        Bundle saved = new Bundle();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The mic is started so that destroy has a running recorder to stop.
        assertTrue(((MainActivity.Bridge) shadowOf(a.webView).getJavascriptInterface("LaraApp")).micStart());
        // resume is called again because of the pause above; stop and destroy then have to release
        // the mic and the receiver.
        c.resume().pause().stop().saveInstanceState(saved).destroy();
        assertFalse(shadowOf(a.getApplication()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == a.dlReceiver));
        assertFalse(AudioState.running);
        assertNull(AudioState.recorder);
        assertTrue(shadowOf(a.webView).wasDestroyCalled());
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        // When set up with a saved bundle, no URL is loaded again.
        assertNull(shadowOf(restored.webView).getLastLoadedUrl());
    }

    @Test public void goOpensThePanelAndBackWalksTheHistory() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge app = (MainActivity.Bridge) shadowOf(a.webView).getJavascriptInterface("LaraApp");
        app.go();
        // go loads the default base with a trailing slash.
        assertEquals("https://nexus-host.example/", shadowOf(a.webView).getLastLoadedUrl());
        shadowOf(a.webView).setCanGoBack(true);
        // With history, back walks it and the activity stays; without history, back finishes it.
        a.onBackPressed();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.webView).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void settingsAndLongPressOfBackReturnToTheStartPage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge app = (MainActivity.Bridge) shadowOf(a.webView).getJavascriptInterface("LaraApp");
        app.go();
        app.settings();
        assertEquals("file:///android_asset/start.html", shadowOf(a.webView).getLastLoadedUrl());
        app.go();
        // Long-pressing back is consumed (returns true) and goes to the start page, like settings.
        assertTrue(a.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("file:///android_asset/start.html", shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test public void enterFillsTheLoginOnceWhenThePanelFinishes() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge app = (MainActivity.Bridge) shadowOf(a.webView).getJavascriptInterface("LaraApp");
        ShadowWebView web = shadowOf(a.webView);
        a.prefs.edit().putString("bundle", "design-pro-ff507fc").apply();
        // The password holds a double quote, which must reach the script escaped as \" inside a JS
        // string.
        app.enter("ana@example.com", "s3\"gredo");
        assertEquals("https://nexus-host.example/", web.getLastLoadedUrl());
        // Credentials are injected only once the panel reports it finished loading.
        web.getWebViewClient().onPageFinished(a.webView, "https://nexus-host.example/");
        assertTrue(web.getLastEvaluatedJavascript().contains("var E=\"ana@example.com\",P=\"s3\\\"gredo\""));
        assertEquals(null, a.userName);
        // Both fields are cleared after injecting, so a later page finish does not fill the login
        // again.
        assertEquals(null, a.userKey);
        // Past the 25-second timeout the panel is still shown, because the page finished in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertEquals("https://nexus-host.example/", web.getLastLoadedUrl());

        a.prefs.edit().putString("bundle", "older").apply();
        // A stored bundle that differs makes the finish unregister the page's service workers and
        // store the bundle value back.
        web.getWebViewClient().onPageFinished(a.webView, "https://nexus-host.example/");
        assertTrue(web.getLastEvaluatedJavascript().contains("navigator.serviceWorker.getRegistrations()"));
        assertEquals("design-pro-ff507fc", a.prefs.getString("bundle", ""));
        web.getWebViewClient().onPageFinished(a.webView, "https://nexus-host.example/");
        // With the bundle matching and no credentials left, a finish installs the hook script,
        // which returns early when window.__laraHook is already set.
        assertTrue(web.getLastEvaluatedJavascript().startsWith("(function(){if(window.__laraHook)return;"));
    }

    @Test public void enterGoesBackToTheStartPageWhenThePanelNeverFinishes() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge app = (MainActivity.Bridge) shadowOf(a.webView).getJavascriptInterface("LaraApp");
        app.enter("ana@example.com", "s3gredo");
        // At 24 seconds the panel is still loading; by 25 the app gives up and loads the start
        // page with an err parameter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertEquals("https://nexus-host.example/", shadowOf(a.webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(a.webView).getLastLoadedUrl().startsWith("file:///android_asset/start.html?err="));
        assertEquals(null, a.userKey);
    }
}
