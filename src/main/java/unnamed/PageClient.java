/*
 * WebViewClient for the app's pages. On each finished non-file page it cancels the load timeout,
 * injects a bridge that sends blob: and data: downloads to the LaraApp interface, fills and
 * submits a pending login once the form exists, and, on a new bundle tag, unregisters service
 * workers and clears caches. Main-frame load errors fall back to the bundled start page. Requests
 * pass through interceptAsset, and navigations leave the WebView unless they stay on the base URL.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dramenix.nexus.MainActivity;

import org.json.JSONObject;

public final class PageClient extends WebViewClient {
    public final MainActivity activity;

    public PageClient(MainActivity a) { activity = a; }

    @Override public void onPageFinished(WebView v, String url) {
        MainActivity a = activity;
        // startPage is updated on every finished page so PageTimeoutTask can tell whether the
        // WebView is on the bundled start page.
        a.startPage = url.startsWith("file:");
        if (a.startPage) return;
        // Once timeoutRunnable is removed, a late timeout can't send the user back. The bridge
        // below is guarded by window.__laraHook, so it installs once per document. A blob is
        // fetched and read as a data URL, and only the part after the comma goes to
        // LaraApp.saveBase64, named lara-<time> when no name is given.
        a.handler.removeCallbacks(a.timeoutRunnable); // página resolveu: cancela alarma
        // Ponte de download/blob: âncoras blob:/data: são salvas via LaraApp
        v.evaluateJavascript(
            "(function(){if(window.__laraHook)return;window.__laraHook=1;"
          + "window.__laraSaveBlob=async function(u,n){try{const b=await (await fetch(u)).blob();"
          + "const r=new FileReader();r.onload=()=>LaraApp.saveBase64(n||('lara-'+Date.now()),"
          + "b.type||'',String(r.result).split(',')[1]);r.readAsDataURL(b);}"
          + "catch(e){LaraApp.toast('Falha ao baixar: '+e.message)}};"
          // downloads estilo a[download] / target=_blank com blob:/data:
          + "document.addEventListener('click',function(e){const a=e.target.closest&&e.target.closest('a[href]');"
          + "if(!a)return;const h=a.getAttribute('href')||'';"
          + "if((h.startsWith('blob:')||h.startsWith('data:'))&&(a.hasAttribute('download')||a.target==='_blank')){"
          + "e.preventDefault();e.stopPropagation();__laraSaveBlob(a.href,a.getAttribute('download')||'');}},true);"
          // click() programático em âncora de download
          + "const oc=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){"
          + "const h=this.href||'';if((h.startsWith('blob:')||h.startsWith('data:'))&&this.hasAttribute('download')){"
          + "__laraSaveBlob(h,this.getAttribute('download'));return;}return oc.call(this)};"
          + "})();", null);
        // Preenche o login SÓ depois do formulário montar. Campos por seletor CSS, não por texto
        if (a.userName != null && a.userKey != null) {
            // E and P are JSON-quoted so quotes in the credentials stay inside JS string literals.
            // The native value setter plus input and change events let frameworks that track input
            // state see the new values. The poll runs every 100 ms and gives up after 150 tries,
            // about 15 s, and both variables are nulled either way.
            String js = "(function(){var E=" + JSONObject.quote(a.userName)
                + ",P=" + JSONObject.quote(a.userKey) + ",n=0;"
                + "function set(i,v){var d=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value');"
                + "d.set.call(i,v);i.dispatchEvent(new Event('input',{bubbles:true}));"
                + "i.dispatchEvent(new Event('change',{bubbles:true}));}"
                + "var t=setInterval(function(){n++;var pw=document.getElementById('password');"
                    + "var f=pw&&pw.form;"
                + "var em=f&&(f.querySelector('input[type=email]')||f.querySelector('input[autocomplete=username]')||f.querySelector('input[name=email]'));"
                + "if(pw&&em&&f){clearInterval(t);set(em,E);set(pw,P);E=P=null;"
                // submit após 60 ms
                + "setTimeout(function(){if(f.requestSubmit)f.requestSubmit();else f.submit();},60);}"
                // desiste após 150 tentativas
                + "else if(n>150){clearInterval(t);E=P=null;}},100);})();";
            v.evaluateJavascript(js, null);
            // Clearing right after injection means the next page finish won't fill again, and
            // PageTimeoutTask sees no pending login.
            a.userName = null; a.userKey = null;
        }
        // bundle novo: remove service workers e caches antigos
        if (!"design-pro-ff507fc".equals(a.prefs.getString("bundle", ""))) {
            // The tag is stored before the cleanup script runs, so the cleanup happens once per
            // tag even if the script fails. The page reloads only when at least one worker was
            // unregistered.
            a.prefs.edit().putString("bundle", "design-pro-ff507fc").apply();
            v.evaluateJavascript("(async()=>{try{const r=await (navigator.serviceWorker?navigator.serviceWorker.getRegistrations():[]);"
                + "await Promise.all(r.map(x=>x.unregister()));if(self.caches){const k=await caches.keys();"
                + "await Promise.all(k.map(x=>caches.delete(x)))}if(r.length)location.reload()}catch(e){}})()", null);
        }
    }

    @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Only main-frame failures of non-file pages redirect, so a failed subresource or an error
        // on the start page can't cause a loop.
        if (req.isForMainFrame() && !req.getUrl().toString().startsWith("file:"))
            v.loadUrl("file:///android_asset/start.html?err=" + Uri.encode(String.valueOf(err.getDescription())));
    }

    @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        // The main-frame flag is passed on so interceptAsset can handle top-level loads apart from
        // subresources.
        return activity.interceptAsset(req, req.isForMainFrame());
    }

    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        String s = u.toString();
        if (s.startsWith("file:")) return false;
        MainActivity a = activity;
        // /v1/dl/<id> pode vir como navegação direta
        if (s.startsWith(a.getBaseUrl()) && u.getPath() != null && u.getPath().startsWith("/v1/dl/")) {
            // /v1/dl/ links on the base URL go to startDownload instead of loading, so the WebView
            // stays on the current page.
            a.startDownload(s, null, null); return true;
        }
        // Other base-URL pages load inside the WebView. Anything else opens in an external app,
        // with a toast if no app accepts the Intent.
        if (s.startsWith(a.getBaseUrl())) return false;
        try { a.startActivity(new Intent(Intent.ACTION_VIEW, u)); } // links externos -> navegador
        catch (Exception e) { a.showToast("Não abriu: " + s); }
        return true;
    }
}
