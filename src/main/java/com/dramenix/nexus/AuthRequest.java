/*
 * Runs auth HTTP work off the UI thread in one of two modes chosen by the constructor's last
 * argument. Mode 0 posts a login or register body to one or more base URLs in order under a shared
 * 20-second budget. It builds a per-host diagnostic string and hands a JSON result to the page
 * through a UiAction that calls window.__laraCb with the callback id. After a 2xx login it starts
 * a second AuthRequest in mode 1 on its own thread, which posts the access token and session id to
 * /v1/auth/logout and ignores the outcome.
 */
package com.dramenix.nexus;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import unnamed.HttpPostCall;

/** Login/registro/logout fora da WebView: fail fast multi-rota. */
public final class AuthRequest implements Runnable {
    /**
     * Mode 0 runs the login/register path and any other value runs the logout post. The fields
     * change meaning with the mode: in mode 1 owner is the MainActivity, path the base URL, body
     * the token and callbackId the session id.
     */
    public final int mode;
    public final Object owner;
    public final String path;
    public final String body;
    public final String callbackId;

    public AuthRequest(Object a, String p, String b, String cb, int mode) {
        this.mode = mode; owner = a; path = p; body = b; callbackId = cb;
    }

    @Override public void run() {
        switch (mode) {
            case 0: { MainActivity.Bridge bridge = (MainActivity.Bridge) owner; MainActivity a = bridge.activity;
        String result;
        // Only the exact paths /v1/auth/login and /v1/auth/register pass, because wrapping both
        // the list and the path in pipes stops a fragment such as /v1/auth from matching. Any
        // other path answers status 0 with neterr true and makes no network call.
        if (!"|/v1/auth/login|/v1/auth/register|".contains("|" + path + "|")) {
            result = "{\"status\":0,\"neterr\":true}";
        } else {
            StringBuilder diag = new StringBuilder();
            // One deadline covers all hosts, so a later host gets only the time that earlier ones
            // left.
            long deadline = System.currentTimeMillis() + 20_000L;
            int status = 0;
            String reply = "", host = null;
            boolean neterr = true;
            String custom = a.getCustomUrl();
            // With no custom URL the two built-in bases are tried in order; a custom URL replaces
            // them entirely.
            String[] hosts = custom.isEmpty()
                    ? new String[]{"https://nexus-host.example", "https://nexus-host.example:9443"}
                    : new String[]{custom};
            // Cancelamento: future.cancel + shutdownNow interrompem a tarefa pendente.
            java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newCachedThreadPool();
            try {
                for (int k = 0; k < hosts.length; k++) {
                    String h = hosts[k];
                    long left = deadline - System.currentTimeMillis();
                    // With under 1.5 s left, the host is recorded as out of time and the loop
                    // stops rather than start a call that cannot finish.
                    if (left < 1_500L) { diag.append(MainActivity.serverLabel(h)).append(":sem-tempo "); break; }
                    // The per-call read timeout is capped at 12 s. With 20 s at the start the
                    // first host gets 12 000 ms; if it fails after about 13 s, the second host
                    // gets about 7 000 ms.
                    int per = (int) Math.min(12_000, left);
                    java.util.concurrent.Future<Object[]> fut = pool.submit(new HttpPostCall(h, path, body, per));
                    try {
                        // get waits at most the whole remaining budget. A TimeoutException from it
                        // falls to the generic catch, which cancels the future with interruption.
                        Object[] r = fut.get(left, java.util.concurrent.TimeUnit.MILLISECONDS);
                        status = (Integer) r[0]; reply = (String) r[1]; host = h; neterr = false;
                        // 404 and 502 to 504 are treated as route problems, so the next host is
                        // tried while status, reply and host keep this answer. Any other status,
                        // including a 401, ends the loop.
                        if (status == 404 || status == 502 || status == 503 || status == 504) { diag.append(MainActivity.serverLabel(h)).append(":HTTP ").append(status).append(' '); continue; }
                        break;
                    } catch (java.util.concurrent.ExecutionException ee) {
                        // The call itself threw, and its cause is mapped to a short label. A
                        // status and reply from an earlier host stay as they were.
                        diag.append(MainActivity.serverLabel(h)).append(':').append(authErr(ee.getCause())).append(' ');
                    } catch (Exception ex) {
                        fut.cancel(true); diag.append(MainActivity.serverLabel(h)).append(':').append(authErr(ex)).append(' ');
                    }
                }
            } finally {
                // shutdownNow interrupts any call still running, so no worker outlives the
                // request.
                pool.shutdownNow();
            }
            // A non-null host means at least one HTTP answer arrived. Only a 2xx answer is saved
            // as the active base, and only when no custom URL overrides it.
            if (status >= 200 && status < 300 && host != null) {
                if (a.getCustomUrl().isEmpty())
                    a.prefs.edit().putString("active", host).apply();
                // Ao logar, encerra em segundo plano a sessão criada por este login
                if (path.equals("/v1/auth/login")) {
                    try {
                        org.json.JSONObject lj = new org.json.JSONObject(reply);
                        String tk = lj.optString("access_token");
                        String sid = lj.optString("session_id");
                        // If the reply can't be parsed, the logout is skipped silently. optString
                        // gives empty strings for missing keys, and mode 1 returns without a
                        // request when the token is empty.
                        new Thread(new AuthRequest(a, host, tk, sid, 1)).start(); // fire-and-forget, NUNCA afeta o callback
                    } catch (Exception ignore) { }
                }
                // On success the body is cleared, so the page gets the status and diag but never
                // the reply holding the tokens.
                reply = "";
            }
            try {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("status", status); o.put("neterr", neterr);
                o.put("diag", diag.toString().trim());
                // Só devolve JSON válido: corpo longo trunca-se dentro do objeto
                o.put("body", reply.length() > 2000 ? reply.substring(0, 2000) : reply);
                result = o.toString();
            } catch (Exception e) {
                result = "{\"status\":0,\"neterr\":true}";
            }
        }
        // quote turns the callback id into a JS string literal, while result is already JSON and
        // is embedded as an object literal. The && guard makes the script do nothing when the page
        // has no __laraCb.
        String js = "window.__laraCb&&__laraCb(" + org.json.JSONObject.quote(callbackId) + "," + result + ")";
        // evaluateJavascript has to run on the UI thread, so the script is posted there.
        a.runOnUiThread(new UiAction(bridge, js, 0));
            break; }
            default: {
        MainActivity a = (MainActivity) owner; String base = path, tk = body, sid = callbackId;
        if (tk == null || tk.isEmpty()) break;
        java.net.HttpURLConnection conn = null;
        try {
            java.net.URL url = new java.net.URL(base + "/v1/auth/logout");
            conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000); conn.setReadTimeout(8000);
            conn.setRequestMethod("POST"); conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + tk);
            org.json.JSONObject payload = new org.json.JSONObject();
            payload.put("session_id", sid);
            try (java.io.OutputStream os = conn.getOutputStream()) {
                os.write(payload.toString().getBytes("UTF-8"));
            }
            conn.getResponseCode(); // força o envio; a resposta não importa
        } catch (Exception ignore) {
        } finally {
            if (conn != null) conn.disconnect();
        }
            break; }
        }
    }

    /**
     * Maps a failure to a short label for diag. SocketTimeoutException covers connect and read
     * timeouts, TimeoutException covers the Future.get budget, and anything unrecognised becomes
     * "rede".
     */
    private static String authErr(Throwable t) {
        if (t instanceof TimeoutException || t instanceof SocketTimeoutException) return "timeout";
        if (t instanceof UnknownHostException) return "dns";
        if (t instanceof SSLException) return "tls";
        if (t instanceof ConnectException || t instanceof NoRouteToHostException) return "recusado";
        return "rede";
    }
}
