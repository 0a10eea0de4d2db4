/*
 * Runs HTTP requests to loopback addresses on behalf of the page script, and also serves as a
 * static helper for LoopbackWebViewClient. The script registers a call under an id with open(),
 * appends Base64 request-body chunks with push(), and starts it with go(). run() then calls
 * exchange() on a pooled thread, keeps the response bytes, and has finish() post the status,
 * reason and headers as JSON to window.__feigeNetDone on the UI thread. The script then pulls the
 * body with read() until it gets an empty string, and release() drops the call. cancel() may
 * arrive at any point and stops the completion callback.
 */
package com.quarivia.app;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// 回环地址请求代理:JS 经 open()/push()/go() 提交请求(请求体以 Base64 分块传入),
// 原生侧用 HttpURLConnection 代发,完成后回调 window.__feigeNetDone,响应体经 read() 分块取回。
public final class LineProxy {
    private static final String TAG = "FeigeLine";
    /**
     * A 20 MiB limit (20 * 1024 * 1024 = 20,971,520 bytes) applied both to the request body
     * gathered by push() and to each response body in readLimited().
     */
    private static final int MAX_BODY = 20 * 1024 * 1024;

    /**
     * Result of one exchange: the status, the reason, the content type, the first value of each
     * kept response header, and the body bytes, with defaults for a missing reason or content
     * type.
     */
    static final class Outcome {
        int status;
        String reason = "";
        String mime = "application/octet-stream";
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
    }

    /**
     * Per-id request state. overflow, cancelled and conn are volatile because the bridge thread
     * writes them while the pool thread reads them. exchange() publishes conn so that cancel() can
     * disconnect a request in flight, and response and pos are the cursor read() advances.
     */
    private static final class Call {
        String method, url;
        Map<String, String> headers;
        final ByteArrayOutputStream request = new ByteArrayOutputStream();
        volatile boolean overflow, cancelled;
        volatile HttpURLConnection conn;
        byte[] response;
        int pos;
    }

    static boolean isLoopback(Uri u) {
        if (u == null) return false;
        final String scheme = u.getScheme();
        if (scheme == null) return false;
        if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) return false;
        final String host = u.getHost();
        if ("127.0.0.1".equals(host) || "[::1]".equals(host)) return true;
        if ("localhost".equalsIgnoreCase(host)) {
            final int port = u.getPort();
            // localhost only counts with an explicit port other than 443;
            // the plain https://localhost origin is left alone.
            return port > 0 && port != 443;
        }
        return false;
    }

    /**
     * Used by LoopbackWebViewClient, with no Call, so such requests cannot be cancelled.
     */
    static Outcome exchange(String method, String rawUrl, Map<String, String> rawHeaders,
                            byte[] body) throws Exception {
        return exchange(method, rawUrl, rawHeaders, body, null);
    }

    /**
     * Any failure propagates as an exception, and the finally block always disconnects, including
     * when the body read throws.
     */
    private static Outcome exchange(String method, String rawUrl,
                                    Map<String, String> rawHeaders,
                                    byte[] body, Call ownerCall) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(rawUrl).openConnection();
        // Publishing the connection before any network work lets a concurrent cancel() disconnect
        // it.
        if (ownerCall != null) ownerCall.conn = conn;
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(60_000);
        conn.setInstanceFollowRedirects(true);
        // A null or empty method becomes GET, and others are upper-cased, so "post" becomes
        // "POST", which allowsBody() compares exactly.
        conn.setRequestMethod(method == null || method.isEmpty() ? "GET" : method.toUpperCase(Locale.US));
        // cancel() may have run before the connection was published to the call.
        if (ownerCall != null && ownerCall.cancelled) {
            conn.disconnect();
            throw new InterruptedException("cancelled");
        }
        if (rawHeaders != null) {
            for (Map.Entry<String, String> header : rawHeaders.entrySet()) {
                final String name = header.getKey();
                // Headers named by skipHeader(), which HttpURLConnection manages itself, are
                // dropped, as are null names.
                if (name != null && !skipHeader(name)) conn.setRequestProperty(name, header.getValue());
            }
        }
        final int status;
        final String reason;
        Map<String, String> out = new LinkedHashMap<>();
        String mime = "application/octet-stream";
        byte[] responseBody;
        try {
            // A body given with GET or HEAD is not sent at all, for example a 5-byte body on GET
            // opens no output stream.
            if (body != null && body.length > 0 && allowsBody(conn.getRequestMethod())) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(body);
            }
            status = conn.getResponseCode();
            reason = conn.getResponseMessage();
            // The null key (the status line) is skipped and only the first value of each header
            // survives; the Content-Type value is also copied into mime.
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                final String name = header.getKey();
                final List<String> values = header.getValue();
                if (name == null || values == null || values.isEmpty() || skipHeader(name)) continue;
                out.put(name, values.get(0));
                if ("content-type".equalsIgnoreCase(name)) mime = values.get(0);
            }
            // A status of 400 or above reads the error stream, which may be null; readLimited()
            // then returns an empty array.
            responseBody = readLimited(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
        } finally {
            conn.disconnect();
        }
        Outcome outcome = new Outcome();
        outcome.status = status;
        outcome.reason = reason == null ? "" : reason;
        outcome.mime = mime;
        outcome.headers = out;
        outcome.body = responseBody;
        return outcome;
    }

    private final BridgeActivity activity;
    /**
     * A cached pool, so each go() gets a free or new thread and one slow request never queues
     * behind another.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Concurrent because bridge calls and pool threads add, look up and remove entries at the same
     * time.
     */
    private final ConcurrentHashMap<String, Call> calls = new ConcurrentHashMap<>();

    public LineProxy(BridgeActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean open(String id, String method, String rawUrl, String rawHeaders) {
        // Returns false for a bad id or a non-loopback URL, so the script can tell the call was
        // refused; reusing an id replaces the earlier call.
        if (!validId(id) || !isLoopback(Uri.parse(rawUrl == null ? "" : rawUrl))) return false;
        Call call = new Call();
        call.method = method == null ? "GET" : method;
        call.url = rawUrl;
        call.headers = parseHeaders(rawHeaders);
        calls.put(id, call);
        return true;
    }

    /**
     * Chunks for unknown ids and empty strings are ignored; once the limit would be passed, the
     * chunk is dropped and overflow makes run() report "body too large" rather than send a partial
     * body.
     */
    @JavascriptInterface
    public void push(String id, String b64) {
        Call call = calls.get(id);
        if (call == null || b64 == null || b64.isEmpty()) return;
        byte[] chunk = Base64.decode(b64, Base64.DEFAULT);
        // For example, with 20,971,000 bytes held, a 1,000-byte chunk makes 20,972,000 >
        // 20,971,520 and sets overflow.
        if (call.request.size() + chunk.length > MAX_BODY) {
            call.overflow = true;
            return;
        }
        call.request.write(chunk, 0, chunk.length);
    }

    @JavascriptInterface
    public void go(String id) {
        Call call = calls.get(id);
        if (call == null) return;
        // The Call is captured when the request is submitted, so a release() after go() does not
        // stop the running request.
        pool.execute(() -> run(id, call));
    }

    @JavascriptInterface
    public void cancel(String id) {
        Call call = calls.get(id);
        if (call == null) return;
        // The flag is set before disconnecting, and exchange() checks it after publishing conn, so
        // a cancel that lands before conn exists is still honoured.
        call.cancelled = true;
        HttpURLConnection conn = call.conn;
        if (conn != null) conn.disconnect();
    }

    // 每次取回最多 24000 字节的响应体,Base64 编码;取完返回空串。
    @JavascriptInterface
    public String read(String id) {
        // A 50,000-byte response comes back as 24,000, 24,000 and 2,000 bytes, then "", with each
        // full slice 32,000 Base64 characters. Before the done callback response is null and this
        // also returns "".
        Call call = calls.get(id);
        if (call == null || call.response == null || call.pos >= call.response.length) return "";
        int len = Math.min(24_000, call.response.length - call.pos);
        String chunk = Base64.encodeToString(call.response, call.pos, len, Base64.NO_WRAP);
        call.pos += len;
        return chunk;
    }

    @JavascriptInterface
    public void release(String id) {
        // Only the map entry goes; a request already started keeps running and still calls
        // finish() for this id.
        calls.remove(id);
    }

    private void run(String id, Call call) {
        final long started = System.currentTimeMillis();
        Log.i(TAG, "proxy " + call.method + " " + call.url);
        // Overflow is checked before cancellation, so an oversized body is reported even when the
        // call was cancelled.
        if (call.overflow) {
            finish(id, errorMeta("body too large"));
            return;
        }
        // A call cancelled before it starts ends silently, with no callback.
        if (call.cancelled) return;
        try {
            Outcome outcome = exchange(call.method, call.url, call.headers, call.request.toByteArray(), call);
            if (call.cancelled) return;
            // response is stored before finish() posts the callback, so read() has data by the
            // time the script is told.
            call.response = outcome.body == null ? new byte[0] : outcome.body;
            JSONObject meta = new JSONObject();
            meta.put("status", outcome.status);
            meta.put("reason", outcome.reason);
            meta.put("headers", new JSONObject(outcome.headers));
            Log.i(TAG, "proxy " + outcome.status + " " + (System.currentTimeMillis() - started)
                    + "ms " + call.url);
            finish(id, meta);
        } catch (Exception e) {
            // cancel() 断开连接会让阻塞中的请求抛错,已取消的请求不再通知 JS。
            if (call.cancelled) return;
            Log.i(TAG, "proxy fail " + e.getMessage() + " " + call.url);
            // A failure with no message is reported as "network"; error meta carries only an error
            // field and no status.
            finish(id, errorMeta(e.getMessage() == null ? "network" : e.getMessage()));
        }
    }

    /**
     * JSONObject.quote turns both the id and the serialized meta into JS string literals, so the
     * handler gets the meta as a string to parse. The && guard skips the call when no handler is
     * defined, and a missing bridge or WebView drops the result.
     */
    private void finish(String id, JSONObject meta) {
        activity.runOnUiThread(() -> {
            if (activity.getBridge() == null || activity.getBridge().getWebView() == null) return;
            activity.getBridge().getWebView().evaluateJavascript(
                    "window.__feigeNetDone&&window.__feigeNetDone("
                            + JSONObject.quote(id) + "," + JSONObject.quote(meta.toString()) + ")",
                    null
            );
        });
    }

    /**
     * JSONObject.put declares a checked exception; it is swallowed here, which would leave an
     * empty object.
     */
    private static JSONObject errorMeta(String message) {
        JSONObject meta = new JSONObject();
        try {
            meta.put("error", message);
        } catch (Exception ignored) {
        }
        return meta;
    }

    /**
     * Expects a JSON object of header names to values; non-string values are stringified by
     * optString, and invalid JSON gives an empty map.
     */
    private static Map<String, String> parseHeaders(String raw) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return headers;
        try {
            JSONObject object = new JSONObject(raw);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                final String name = keys.next();
                headers.put(name, object.optString(name, ""));
            }
        } catch (Exception ignored) {
        }
        return headers;
    }

    private static boolean validId(String id) {
        // Allows 1 to 40 letters, digits, underscores or hyphens, so "req_12" passes and "a b" or
        // an empty id fails.
        return id != null && id.matches("[A-Za-z0-9_-]{1,40}");
    }

    private static boolean allowsBody(String method) {
        return "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method) || "DELETE".equals(method);
    }

    private static boolean skipHeader(String name) {
        // Lower-cased with Locale.US, so "Host" and "HOST" are both filtered.
        final String lower = name.toLowerCase(Locale.US);
        return "host".equals(lower) || "connection".equals(lower) || "content-length".equals(lower)
                || "accept-encoding".equals(lower) || "transfer-encoding".equals(lower);
    }

    /**
     * The stream is closed by try-with-resources; passing the limit throws "response too large",
     * which reaches run() as an error.
     */
    private static byte[] readLimited(InputStream input) throws Exception {
        if (input == null) return new byte[0];
        try (input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int size, total = 0;
            while ((size = input.read(buffer)) >= 0) {
                total += size;
                // The total is checked before writing, so at most MAX_BODY bytes are ever
                // buffered.
                if (total > MAX_BODY) throw new IllegalStateException("response too large");
                output.write(buffer, 0, size);
            }
            return output.toByteArray();
        }
    }

}
