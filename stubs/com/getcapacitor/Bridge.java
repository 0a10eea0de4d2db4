// Stand-in for Capacitor's Bridge (com.getcapacitor, not served by Maven Central):
// holds the app's WebView and serves the web bundle from a folder.
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }

    // Loads the index.html of the given bundle folder.
    public void setServerBasePath(String path) {
        webView.loadUrl("file://" + path + "/index.html");
    }
}
