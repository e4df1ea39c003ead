/*
 * Stand-in for the app's server, which can't be had here: its auth API alone, kept in memory and
 * served over HTTPS by the JDK's server on a port of this machine (0 takes a free one). Its key is
 * the one that the build makes with keytool, which the test JVM also trusts
 * (javax.net.ssl.trustStore).
 *   POST /v1/auth/register {"email","password"}: 201 creates the account; 409 if taken, 400 on a
 *        bad body.
 *   POST /v1/auth/login {"email","password"}: 200 {"access_token","session_id"} opens a session;
 *        401 on wrong credentials.
 *   POST /v1/auth/logout, Authorization: Bearer <token>, {"session_id"}: 204 closes that session;
 *        401 when the token is not that session's.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthServer {
    /** Accounts: e-mail to password. */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Open sessions: session id to access token. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Ids of the sessions that logout closed, in order. */
    public final List<String> closed = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public AuthServer(int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/auth/", this::handle);
        server.start();
    }

    public String url() { return "https://localhost:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        JSONObject reply = new JSONObject();
        try {
            JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String email = in.optString("email"), password = in.optString("password");
            switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath()) {
                case "POST /v1/auth/register":
                    if (email.isEmpty() || password.isEmpty()) { status = 400; reply.put("detail", "email e password obrigatorios"); }
                    else if (accounts.putIfAbsent(email, password) != null) { status = 409; reply.put("detail", "conta ja existe"); }
                    else { status = 201; reply.put("email", email); }
                    break;
                case "POST /v1/auth/login":
                    if (email.isEmpty() || !password.equals(accounts.get(email))) { status = 401; reply.put("detail", "credenciais invalidas"); }
                    else {
                        String sid = UUID.randomUUID().toString(), token = UUID.randomUUID().toString();
                        sessions.put(sid, token);
                        status = 200; reply.put("access_token", token).put("session_id", sid);
                    }
                    break;
                case "POST /v1/auth/logout":
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    String sid = in.optString("session_id");
                    status = 401;
                    if (auth != null && auth.startsWith("Bearer ") && sessions.remove(sid, auth.substring(7))) { status = 204; closed.add(sid); }
                    break;
                default:
                    status = 404;
            }
        } catch (JSONException e) {
            status = 400; reply = new JSONObject();
        }
        byte[] body = status == 204 ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, status == 204 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
