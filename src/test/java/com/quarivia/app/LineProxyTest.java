/*
 * Tests LineProxy and LoopbackWebViewClient against a JDK server that echoes each request. The
 * FeigeNet flow is: open with an id, method, URL and JSON headers; push Base64 body chunks; go to
 * send; a __feigeNetDone(id, metaJson) script evaluated in the page; read to drain the Base64
 * response; and release to free the id. The tests also pin the loopback rule. They show the
 * WebView client answering loopback GETs through the proxy, with 502 when nothing listens and null
 * for requests it leaves to the WebView.
 */
package com.quarivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LineProxyTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowWebView web = AppTest.web(activity);
    private HttpServer server;
    private String base;

    // Echoes the request: status 201, header X-Echo from X-Feige, body "got:" + request body.
    @Before
    public void serve() throws Exception {
        server = TestServer.start(0, "/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // String.valueOf turns a missing X-Feige header into the text null instead of failing.
            exchange.getResponseHeaders().set("X-Echo", String.valueOf(exchange.getRequestHeaders().getFirst("X-Feige")));
            TestServer.reply(exchange, 201, "text/html; charset=utf-8",
                    ("got:" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static String text(String b64) {
        return new String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void netProxiesAPageRequest() throws Exception {
        LineProxy net = (LineProxy) web.getJavascriptInterface("FeigeNet");
        // open refuses a URL that is not loopback and returns false, even for plain http with a
        // port.
        assertFalse(net.open("n2", "GET", "http://example.com:8080/", null));
        assertTrue(net.open("n1", "POST", base + "/send", "{\"X-Feige\":\"yes\"}"));
        // The body arrives in two Base64 pieces, and the server must receive them joined as hello.
        net.push("n1", Base64.encodeToString("hel".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        net.push("n1", Base64.encodeToString("lo".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        net.go("n1");
        // Polls for up to about 10 s, idling the main looper on each pass, until the done script
        // has been evaluated. String.valueOf covers the case where no script has run yet.
        for (int i = 0; i < 1000 && !String.valueOf(web.getLastEvaluatedJavascript()).contains("__feigeNetDone("); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String js = web.getLastEvaluatedJavascript();
        // 15 is the length of __feigeNetDone( and the dropped last character is the closing
        // parenthesis. Wrapping the rest in brackets parses the arguments as a JSON array.
        JSONArray args = new JSONArray("[" + js.substring(js.lastIndexOf("__feigeNetDone(") + 15, js.length() - 1) + "]");
        assertEquals("n1", args.getString(0));
        JSONObject meta = new JSONObject(args.getString(1));
        assertEquals(201, meta.getInt("status"));
        // The JDK server sends header names with only the first letter in upper case, hence
        // X-echo.
        assertEquals("yes", meta.getJSONObject("headers").getString("X-echo"));
        assertEquals("got:hello", text(net.read("n1")));
        // Once the response is drained, read returns an empty string.
        assertEquals("", net.read("n1"));
        net.release("n1");
    }

    @Test
    public void loopbackRule() {
        assertTrue(LineProxy.isLoopback(Uri.parse("http://127.0.0.1:8080/a")));
        assertTrue(LineProxy.isLoopback(Uri.parse("http://[::1]:8080/a")));
        assertTrue(LineProxy.isLoopback(Uri.parse("http://localhost:3000/")));
        assertFalse(LineProxy.isLoopback(Uri.parse("https://localhost/")));
        assertFalse(LineProxy.isLoopback(Uri.parse("https://localhost:443/")));
        assertFalse(LineProxy.isLoopback(Uri.parse("ws://127.0.0.1:8080/")));
        assertFalse(LineProxy.isLoopback(Uri.parse("http://127.0.0.1.example.com/")));
    }

    /**
     * A minimal request for the client: not the main frame, no redirect or gesture, and always the
     * header X-Feige: page, so header forwarding shows up in the echo.
     */
    private static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("X-Feige", "page"); }
        };
    }

    @Test
    public void webViewServesLoopbackGetsThroughTheProxy() throws Exception {
        WebView view = activity.getBridge().getWebView();
        LoopbackWebViewClient client = (LoopbackWebViewClient) web.getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(view, request("GET", base + "/index.html"));
        // A loopback GET is answered by the proxy: status 201, a mime type with the charset
        // parameter removed, the forwarded header echoed back, and got: followed by the empty
        // body.
        assertEquals(201, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("page", page.getResponseHeaders().get("X-echo"));
        assertEquals("got:", new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));

        int dead;
        // Binding port 0 and then closing the socket yields a port with nothing listening, so the
        // proxied GET fails and the client answers 502.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        assertEquals(502, client.shouldInterceptRequest(view, request("GET", "http://127.0.0.1:" + dead + "/")).getStatusCode());
        // A POST, or a URL that is not loopback, gets null, which leaves the request to the
        // WebView's default handling.
        assertNull(client.shouldInterceptRequest(view, request("POST", base + "/send")));
        assertNull(client.shouldInterceptRequest(view, request("GET", "https://example.com/")));
    }
}
