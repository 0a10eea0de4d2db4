/*
 * Lets the page write lines to logcat at info level under the FeigeLine tag, and drops null lines.
 */
package com.quarivia.app;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

// 页面的线路日志写进 logcat,与 LineProxy 的日志同一个 TAG。
public final class LineLog {
    private static final String TAG = "FeigeLine";

    public LineLog(Activity activity) {
    }

    @JavascriptInterface
    public void log(String line) {
        if (line != null) Log.i(TAG, line);
    }
}
