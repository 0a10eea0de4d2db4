// Stand-in for Capacitor's BridgeWebViewClient (com.getcapacitor, not served by Maven Central):
// a WebViewClient bound to its Bridge; requests it doesn't take go to the default handling.
package com.getcapacitor;

import android.webkit.WebViewClient;

/**
 * Overrides nothing, unlike Capacitor's client, which serves app requests from its local server.
 */
public class BridgeWebViewClient extends WebViewClient {
    protected final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }
}
