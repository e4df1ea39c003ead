package com.dramenix.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import host.ShadowWebViewFactory;
import unnamed.ChromeClient;
import unnamed.DownloadHandler;
import unnamed.PageClient;
import unnamed.ServiceWorkerInterceptor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startScreenJoinsTheWebViewAndLoadsTheStartPage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(a.webView);
        assertEquals("file:///android_asset/start.html", web.getLastLoadedUrl());
        assertTrue(a.webView.getSettings().getJavaScriptEnabled());
        assertTrue(a.webView.getSettings().getUserAgentString().endsWith(" LaraApp/2.2.3"));
        assertTrue(web.getJavascriptInterface("LaraApp") instanceof MainActivity.Bridge);
        assertTrue(web.getWebViewClient() instanceof PageClient);
        assertTrue(web.getWebChromeClient() instanceof ChromeClient);
        assertTrue(web.getDownloadListener() instanceof DownloadHandler);
        assertTrue(ShadowWebViewFactory.CONTROLLER.client instanceof ServiceWorkerInterceptor);
        assertTrue(shadowOf(a.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver == a.dlReceiver && w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test public void lifecycleHidesPausesAndUnregisters() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        c.pause();
        assertEquals("window.dispatchEvent(new Event('lara:hidden'))", shadowOf(a.webView).getLastEvaluatedJavascript());
        c.resume().pause().stop().destroy();
        assertFalse(shadowOf(a.getApplication()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == a.dlReceiver));
    }
}
