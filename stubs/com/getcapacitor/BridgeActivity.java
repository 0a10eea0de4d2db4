// Stand-in for Capacitor's BridgeActivity (com.getcapacitor, not served by Maven Central):
// an Activity that builds the WebView and its Bridge in onCreate, with the members the app calls.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
        // Like Capacitor: a hot-updated bundle saved by the app is loaded at start.
        String path = getSharedPreferences("CapWebViewSettings", MODE_PRIVATE).getString("serverBasePath", "");
        // With no saved path nothing is loaded here, whereas Capacitor's BridgeActivity loads its
        // bundled web assets.
        if (!path.isEmpty()) bridge.setServerBasePath(path);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
