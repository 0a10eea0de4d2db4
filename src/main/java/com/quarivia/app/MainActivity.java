/*
 * Hosts the Capacitor WebView, exposes the native helpers as window.Feige* objects, and installs
 * the loopback-proxying WebView client. Lifecycle callbacks keep LocalNotifier's foreground flag
 * current and dispatch feige-resume and feige-pause events to the page. A launching or new Intent
 * that carries a peer extra sends the page to that chat.
 */
package com.quarivia.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Shield.start runs before super.onCreate, that is, before the bridge and WebView exist.
        Shield.start(this);
        super.onCreate(savedInstanceState);
        if (getBridge() != null && getBridge().getWebView() != null) {
            // Lets an https page load plain http resources such as the loopback URLs.
            getBridge().getWebView().getSettings().setMixedContentMode(
                WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            );
            // Registered after super.onCreate has built the WebView; each name is the window
            // property the script calls.
            getBridge().getWebView().addJavascriptInterface(new RingPlayer(this), "FeigeRing");
            getBridge().getWebView().addJavascriptInterface(new KeepAlive(this), "FeigeKeep");
            getBridge().getWebView().addJavascriptInterface(new LocalNotifier(this), "FeigeNotice");
            getBridge().getWebView().addJavascriptInterface(new HotUpdate(this), "FeigeHot");
            getBridge().getWebView().addJavascriptInterface(new FileSaver(this), "FeigeFile");
            getBridge().getWebView().addJavascriptInterface(new LineLog(this), "FeigeLine");
            getBridge().getWebView().addJavascriptInterface(new LineProxy(this), "FeigeNet");
            // Loopback GET/HEAD requests are proxied natively by LoopbackWebViewClient.
            getBridge().setWebViewClient(new LoopbackWebViewClient(getBridge()));
        }
        openPeerLater(getIntent());
    }

    @Override
    public void onResume() {
        Shield.start(this);
        super.onResume();
        // The flag is set before the event is sent, so notifications stop as soon as the page
        // resumes.
        LocalNotifier.setForeground(true);
        runJs("window.dispatchEvent(new Event('feige-resume'))");
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so LocalNotifier.show() posts from here on.
        LocalNotifier.setForeground(false);
        runJs("window.dispatchEvent(new Event('feige-pause'))");
        super.onPause();
    }

    private void runJs(String script) {
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().evaluateJavascript(script, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent() return the latest Intent for later reads.
        setIntent(intent);
        openPeerLater(intent);
    }

    // 从通知点进来时跳转到对应会话。
    private void openPeerLater(Intent intent) {
        if (intent == null) return;
        final String peer = intent.getStringExtra(LocalNotifier.EXTRA_PEER);
        // Only digits pass, so nothing but digits is spliced into the script string.
        if (peer == null || !peer.matches("[0-9]+")) return;
        // Removed so the same Intent, still returned by getIntent(), does not trigger the jump
        // twice.
        intent.removeExtra(LocalNotifier.EXTRA_PEER);
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // The bridge is checked again because the jump runs 400 ms later, when the activity may be
        // gone.
        getBridge().getWebView().postDelayed(() -> {
            if (getBridge() == null || getBridge().getWebView() == null) return;
            getBridge().getWebView().evaluateJavascript(
                "location.hash='#/chat/" + peer + "'",
                null
            );
        }, 400);
    }
}
