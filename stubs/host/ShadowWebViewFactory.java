/*
 * Stand-in for the system WebView provider, which Robolectric does not have. Its
 * WebViewFactory.getProvider() hands out a provider with two parts: a service-worker controller
 * that keeps the client it is given, and statics that parse a file chooser's result into the
 * picked Uris. Nothing else of the provider is there.
 */
package host;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.webkit.WebViewFactory", isInAndroidSdk = false)
public class ShadowWebViewFactory {
    public static final Controller CONTROLLER = new Controller();

    /** Keeps the service-worker client that the app sets. */
    public static final class Controller extends ServiceWorkerController {
        public ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            throw new UnsupportedOperationException("getServiceWorkerWebSettings");
        }

        @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
    }

    @Implementation
    protected static WebViewFactoryProvider getProvider() {
        Object statics = Proxy.newProxyInstance(WebViewFactoryProvider.Statics.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.Statics.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("parseFileChooserResult"))
                        throw new UnsupportedOperationException(method.getName());
                    return parseFileChooserResult((Integer) args[0], (Intent) args[1]);
                });
        return (WebViewFactoryProvider) Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServiceWorkerController": return CONTROLLER;
                        case "getStatics": return statics;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /** The Uris that a chooser picked: its clip data, else its data; null when cancelled. */
    static Uri[] parseFileChooserResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
