/*
 * Tests the bridge's server choice and its api call against a local AuthServer. api answers
 * asynchronously by evaluating window.__laraCb(id, json) in the WebView, so answer() polls the
 * last evaluated script for its own id. The results show which response parts the app passes to
 * the page and which base it keeps after trying its built-in bases.
 */
package com.dramenix.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static final String ANA = "{\"email\":\"ana@example.com\",\"password\":\"s3gredo\"}";
    MainActivity activity;
    MainActivity.Bridge app;
    int calls;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (MainActivity.Bridge) shadowOf(activity.webView).getJavascriptInterface("LaraApp");
    }

    /** Calls LaraApp.api and waits for the answer that it hands to window.__laraCb. */
    String answer(String path, String body) throws Exception {
        // A fresh id per call keeps the prefix from matching an earlier answer.
        String id = "cb" + (++calls), prefix = "window.__laraCb&&__laraCb(\"" + id + "\",";
        app.api(id, path, body);
        // Polls every 20 ms for up to 30 s, running the main looper so posted scripts are
        // evaluated. It returns the JSON between the prefix and the closing ")".
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) return js.substring(prefix.length(), js.length() - 1);
        }
        throw new AssertionError("no answer for " + path);
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Returns quietly when 10 s pass without the condition; callers assert afterwards.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) Thread.sleep(20);
    }

    @Test public void serverChoiceKeepsOnlyHttpsUrls() {
        assertEquals("https://nexus-host.example", app.getUrl());
        app.setCustom("https://lara.example:8443");
        assertEquals("https://lara.example:8443", app.getCustom());
        assertEquals("https://lara.example:8443", app.getUrl());
        // A non-https URL is refused: the custom setting becomes "" and the default base is used.
        app.setCustom("http://lara.example");
        assertEquals("", app.getCustom());
        assertEquals("https://nexus-host.example", app.getUrl());
    }

    @Test public void signUpThenLoginOnTheCustomServerHideTheBodyAndCloseTheSession() throws Exception {
        AuthServer server = new AuthServer(0);
        try {
            app.setCustom(server.url());
            JSONObject r = new JSONObject(answer("/v1/auth/register", ANA));
            assertEquals(201, r.getInt("status"));
            // A successful register or login comes back with its body emptied.
            assertEquals("", r.getString("body"));
            r = new JSONObject(answer("/v1/auth/login", ANA));
            assertEquals(200, r.getInt("status"));
            assertFalse(r.getBoolean("neterr"));
            assertEquals("", r.getString("body"));
            // After login the app closes the session on the server, so exactly one is closed and
            // none is left open.
            waitFor(() -> server.closed.size() == 1);
            assertEquals(1, server.closed.size());
            assertTrue(server.sessions.isEmpty());

            r = new JSONObject(answer("/v1/auth/login", ANA.replace("s3gredo", "errada")));
            assertEquals(401, r.getInt("status"));
            // A failed login keeps its body, so the page can show the server's error.
            assertTrue(r.getString("body").contains("credenciais invalidas"));
            // The "me" call gets status 0 with neterr set to true.
            assertEquals("{\"status\":0,\"neterr\":true}", answer("/v1/auth/me", ANA));
        } finally { server.stop(); }
    }

    @Test public void builtInBasesAreTriedInTurnAndTheOneThatAnswersIsKept() throws Exception {
        AuthServer server = new AuthServer(9443);
        try {
            JSONObject r = new JSONObject(answer("/v1/auth/register", ANA));
            assertEquals(201, r.getInt("status"));
            // diag reports that the first built-in base refused the connection; the base on port
            // 9443 answered and is kept as the URL.
            assertEquals("publico:recusado", r.getString("diag"));
            assertEquals("https://nexus-host.example:9443", app.getUrl());
        } finally { server.stop(); }
    }
}
