/*
 * Answers the WebView's own GET and HEAD loads of loopback URLs by running LineProxy.exchange
 * synchronously on the WebView's request thread and wrapping the outcome in a WebResourceResponse.
 * Content-Type is split into MIME type and charset, and any exchange failure becomes an empty 502.
 */
package com.quarivia.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Locale;

/**
 * Serves GET/HEAD requests to loopback addresses through LineProxy; every other
 * request falls through to Capacitor's default handling.
 */
public final class LoopbackWebViewClient extends BridgeWebViewClient {
    public LoopbackWebViewClient(Bridge bridge) {
        super(bridge);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (request == null || request.getUrl() == null || !LineProxy.isLoopback(request.getUrl())) {
            return super.shouldInterceptRequest(view, request);
        }
        // A null method is treated as GET.
        final String method = request.getMethod() == null ? "GET" : request.getMethod().toUpperCase(Locale.US);
        // WebResourceRequest exposes no request body, so only bodiless methods can be replayed
        // here.
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            return super.shouldInterceptRequest(view, request);
        }
        try {
            LineProxy.Outcome outcome = LineProxy.exchange(
                    method,
                    request.getUrl().toString(),
                    request.getRequestHeaders(),
                    null
            );
            String mime = outcome.mime == null ? "application/octet-stream" : outcome.mime;
            String encoding = null;
            // "text/html; charset=\"UTF-8\"" gives mime "text/html" and encoding UTF-8; with no
            // parameters the encoding stays null.
            final int cut = mime.indexOf(';');
            if (cut >= 0) {
                final int at = mime.toLowerCase(Locale.US).indexOf("charset=", cut);
                if (at >= 0) encoding = mime.substring(at + 8).split(";")[0].replace("\"", "").trim();
                mime = mime.substring(0, cut).trim();
            }
            return new WebResourceResponse(
                    mime,
                    encoding,
                    outcome.status,
                    outcome.reason == null || outcome.reason.isEmpty() ? "OK" : outcome.reason,
                    outcome.headers,
                    new ByteArrayInputStream(outcome.body == null ? new byte[0] : outcome.body)
            );
        } catch (Exception e) {
            // Connection errors and over-limit responses alike reach the page as a bodiless 502.
            return new WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    HttpURLConnection.HTTP_BAD_GATEWAY,
                    "Bad Gateway",
                    Collections.emptyMap(),
                    new ByteArrayInputStream(new byte[0])
            );
        }
    }

}
