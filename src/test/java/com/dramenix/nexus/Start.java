package com.dramenix.nexus;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AuthServer;

/**
 * Starts the app as Android does, with its server's stand-in on this machine, and prints what it
 * shows. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        AuthServer server = new AuthServer(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MainActivity.Bridge) shadowOf(activity.webView).getJavascriptInterface("LaraApp")).setCustom(server.url());
        System.out.println("server: " + activity.getBaseUrl());
        System.out.println(shadowOf(activity.webView).getLastLoadedUrl());
        server.stop();
    }
}
