/*
 * Sends every service-worker request through the activity's interceptAsset with false as its flag,
 * so worker fetches follow the same rule as non-main-frame page requests.
 */
package unnamed;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.dramenix.nexus.MainActivity;

public final class ServiceWorkerInterceptor extends ServiceWorkerClient {
    public final MainActivity activity;

    public ServiceWorkerInterceptor(MainActivity activity) { this.activity = activity; }

    @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest req) {
        return activity.interceptAsset(req, false);
    }
}
