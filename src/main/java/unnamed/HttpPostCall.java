/*
 * Callable that makes one JSON POST to base plus path and returns {status code, reply text} as an
 * Object array. AuthRequest submits it to an executor so the total wait can be bounded separately.
 * Network failures propagate as IOException and reach the caller wrapped in an ExecutionException.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public final class HttpPostCall implements Callable<Object[]> {
    public final String baseUrl;
    public final String path;
    public final String body;
    public final int timeoutMs;

    public HttpPostCall(String b, String p, String body, int t) {
        baseUrl = b; path = p; this.body = body; timeoutMs = t;
    }

    @Override public Object[] call() throws IOException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // The connect timeout is fixed at 5 s, while the read timeout comes from the caller's
            // remaining budget.
            c.setConnectTimeout(5_000); c.setReadTimeout(timeoutMs);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            // Redirects aren't followed, so a 3xx comes back as the status itself.
            c.setInstanceFollowRedirects(false); c.setUseCaches(false);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            try (java.io.OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
            int status = c.getResponseCode();
            // Statuses of 400 and above are read from the error stream so that their bodies still
            // reach the caller; a null stream leaves the reply empty.
            java.io.InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String reply = "";
            if (is != null) {
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4_096]; int n;
                // corpo limitado a cerca de 64 KiB
                while ((n = is.read(buf)) > 0 && bo.size() < 65_536) bo.write(buf, 0, n);
                is.close(); reply = bo.toString("UTF-8");
            }
            return new Object[]{status, reply};
        } finally { if (c != null) c.disconnect(); }
    }
}
