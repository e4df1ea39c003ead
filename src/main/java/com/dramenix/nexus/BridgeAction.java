/*
 * Runs one WebView navigation picked by an action code; Bridge posts it through runOnUiThread.
 * Code 0 loads the base URL root and code 1 the bundled start page. Any other code also clears
 * startPage and rearms the activity's 25-second timeout before loading the root.
 */
package com.dramenix.nexus;

public final class BridgeAction implements Runnable{
    public final MainActivity.Bridge bridge;
    public final int action;

    public BridgeAction(MainActivity.Bridge bridge, int action){
        this.action = action;
        this.bridge = bridge;
    }

    @Override public final void run(){
        switch(this.action){
            case 0:{
                MainActivity activity=this.bridge.activity; activity.webView.loadUrl(activity.getBaseUrl()+"/");
                return;
            }
            case 1:{
                this.bridge.activity.webView.loadUrl("file:///android_asset/start.html");
                return;
            }
            default: {
                MainActivity activity=this.bridge.activity; activity.startPage=false;
                // Removing before posting keeps a single pending timeout from this path even when
                // enter is called several times.
                activity.handler.removeCallbacks(activity.timeoutRunnable); activity.handler.postDelayed(activity.timeoutRunnable, 25000);
                activity.webView.loadUrl(activity.getBaseUrl()+"/");
            }
        }
    }
}
