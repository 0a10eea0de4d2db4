/*
 * Robolectric tests that launch MainActivity and check its wiring as seen from outside: the Java
 * objects the WebView exposes to JavaScript and their names, the mixed-content setting and WebView
 * client, the Shield relay, pause and resume events sent to the page, navigation from a
 * notification intent, the wake lock and page logging. Each test builds its own activity. The web
 * helper reaches the Robolectric shadow of the bridge's WebView, which records the registered
 * interfaces and the last evaluated script.
 */
package com.quarivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebSettings;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The other test classes use this helper too, to reach the shadow of the bridge's WebView.
     */
    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    @Test
    public void startsTheApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof FeigeApp);
        ShadowWebView web = web(activity);
        assertTrue(web.getJavascriptInterface("FeigeRing") instanceof RingPlayer);
        assertTrue(web.getJavascriptInterface("FeigeKeep") instanceof KeepAlive);
        assertTrue(web.getJavascriptInterface("FeigeNotice") instanceof LocalNotifier);
        assertTrue(web.getJavascriptInterface("FeigeHot") instanceof HotUpdate);
        assertTrue(web.getJavascriptInterface("FeigeFile") instanceof FileSaver);
        assertTrue(web.getJavascriptInterface("FeigeLine") instanceof LineLog);
        assertTrue(web.getJavascriptInterface("FeigeNet") instanceof LineProxy);
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW,
                activity.getBridge().getWebView().getSettings().getMixedContentMode());
        assertTrue(web.getWebViewClient() instanceof LoopbackWebViewClient);
        int port = activity.getResources().getInteger(R.integer.shield_port);
        // Opening and closing a plain socket proves Shield is already listening on shield_port
        // once setup finishes; otherwise the connection would be refused.
        new Socket("127.0.0.1", port).close();
    }

    @Test
    public void shieldRelaysToItsUpstream() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String upstream = activity.getString(R.string.shield_upstream);
        // Takes the port after the last colon of shield_upstream, so the test HTTP server listens
        // on the port Shield forwards to, and a request sent through Shield reaches it.
        int upstreamPort = Integer.parseInt(upstream.substring(upstream.lastIndexOf(':') + 1));
        HttpServer server = TestServer.start(upstreamPort, "/ping", exchange ->
                TestServer.reply(exchange, 200, "text/plain", "pong".getBytes(StandardCharsets.UTF_8)));
        try {
            int port = activity.getResources().getInteger(R.integer.shield_port);
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ping").openConnection();
            try (InputStream input = conn.getInputStream()) {
                assertEquals("pong", new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            // Stopped in finally so that a failed assertion does not leave the upstream port bound
            // for later tests.
            server.stop(0);
        }
    }

    @Test
    public void resumeAndPauseTellThePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView web = web(controller.get());
        // Pause must clear LocalNotifier's foreground flag and dispatch a feige-pause DOM event in
        // the page. Resume reverses both.
        controller.pause();
        assertFalse(LocalNotifier.isForeground());
        assertEquals("window.dispatchEvent(new Event('feige-pause'))", web.getLastEvaluatedJavascript());
        controller.resume();
        assertTrue(LocalNotifier.isForeground());
        assertEquals("window.dispatchEvent(new Event('feige-resume'))", web.getLastEvaluatedJavascript());
    }

    @Test
    public void notificationIntentOpensTheChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(LocalNotifier.EXTRA_PEER, "42");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowWebView web = web(controller.get());
        // Advances the main looper by 400 ms so that the navigation script the activity queued has
        // run before the last evaluated script is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("location.hash='#/chat/42'", web.getLastEvaluatedJavascript());

        // newIntent checks that the path also works for an activity already running, not only for
        // the launch intent.
        controller.newIntent(new Intent().putExtra(LocalNotifier.EXTRA_PEER, "7"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("location.hash='#/chat/7'", web.getLastEvaluatedJavascript());

        controller.newIntent(new Intent().putExtra(LocalNotifier.EXTRA_PEER, "7';alert(1);'"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A peer id that carries a quote and a script must not reach the evaluated JavaScript. The
        // test only checks that alert is absent.
        assertFalse(web.getLastEvaluatedJavascript().contains("alert"));
    }

    @Test
    public void keepAliveHoldsOneWakeLock() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeepAlive keep = (KeepAlive) web(activity).getJavascriptInterface("FeigeKeep");
        keep.start();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // getLatestWakeLock returns the most recently created lock, so getting the same object
        // back after a second start shows that no new lock was made while one was held.
        keep.start();
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        keep.stop();
        assertFalse(lock.isHeld());
    }

    @Test
    public void lineLogWritesThePageLine() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LineLog) web(activity).getJavascriptInterface("FeigeLine")).log("ws open 12ms");
        // ShadowLog captures Log calls, so the line is found by tag and exact message.
        assertTrue(ShadowLog.getLogsForTag("FeigeLine").stream().anyMatch(item -> "ws open 12ms".equals(item.msg)));
    }
}
