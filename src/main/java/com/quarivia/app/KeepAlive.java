/*
 * Holds at most one partial wake lock for the page through start and stop, both callable from
 * JavaScript and synchronized so that overlapping calls from the page cannot race on the lock
 * field.
 */
package com.quarivia.app;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;

// 熄屏时用一把 partial wake lock 保住页面的连接。
public final class KeepAlive {
    private final Activity activity;
    private PowerManager.WakeLock lock;

    public KeepAlive(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public synchronized void start() {
        if (lock != null && lock.isHeld()) return;
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (power == null) return;
        lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "feige:keep");
        lock.acquire();
    }

    @JavascriptInterface
    public synchronized void stop() {
        if (lock != null && lock.isHeld()) lock.release();
        // Cleared even when the lock was no longer held, so the first start after any stop always
        // builds a fresh lock.
        lock = null;
    }
}
