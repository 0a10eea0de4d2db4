/*
 * Posts chat-message notifications that reopen MainActivity on the sender's conversation, and
 * keeps the foreground flag that decides whether the script-facing show() posts at all. Channels
 * are created on Android O and later both in the constructor and before each post. post() derives
 * the notification id from the peer, so a newer message replaces the older notification for the
 * same peer.
 */
package com.quarivia.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;

public class LocalNotifier {

    /**
     * Carries the digits-only peer id to MainActivity.openPeerLater().
     */
    public static final String EXTRA_PEER = "feige_peer";
    private static final String CHANNEL = "feige_msg";

    // 前台判定：由 MainActivity.onResume/onPause 维护，为 false 时才弹出通知。
    private static volatile boolean foreground = true;

    private final Activity activity;

    /**
     * Called from MainActivity's lifecycle on the main thread; show() reads the flag on the
     * JavaScript bridge thread, hence volatile.
     */
    public static void setForeground(boolean on) {
        foreground = on;
    }

    public static boolean isForeground() {
        return foreground;
    }

    private static final String QUIET_CHANNEL = "feige_msg_ring";

    public LocalNotifier(Activity activity) {
        this.activity = activity;
        ensureChannel();
    }

    // 仅在后台时弹出通知。
    @JavascriptInterface
    public boolean show(String peer, String text, String peerId) {
        // false tells the script nothing was posted; script notifications always use the ringing
        // channel.
        if (foreground) return false;
        return post(activity, peer, text, peerId, true);
    }

    // ringing 为 true 走 feige_msg 频道并使用全部默认提醒，否则走静音频道只振动。
    public static boolean post(Context ctx, String peer, String text, String peerId, boolean ringing) {
        NotificationManager mgr = manager(ctx);
        if (mgr == null) return false;
        // On N and later, disabled notifications return false before anything is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !mgr.areNotificationsEnabled()) return false;
        ensureChannels(ctx);

        // Keeps digits only, so "u-123" becomes "123"; a null or digit-free id gives "", which
        // adds no extra and, as "".hashCode() is 0, shares notification id 1000.
        String pid = peerId == null ? "" : peerId.replaceAll("[^0-9]", "");
        String title = peer == null || peer.trim().isEmpty() ? "新消息" : peer.trim();
        String body = text == null || text.trim().isEmpty() ? "新消息" : text.trim();
        // The text is cut to its first 80 characters; BigTextStyle shows the same cut text.
        if (body.length() > 80) body = body.substring(0, 80);
        try {
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (!pid.isEmpty()) intent.putExtra(EXTRA_PEER, pid);
            // The per-peer request code keeps each peer's PendingIntent distinct, and
            // FLAG_UPDATE_CURRENT refreshes the extra when the same peer is posted again.
            PendingIntent pending = PendingIntent.getActivity(ctx, pid.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Before O there is no channel, and setDefaults() alone chooses ring or vibrate.
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, ringing ? CHANNEL : QUIET_CHANNEL)
                : new Notification.Builder(ctx);
            builder
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH);
            if (ringing) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            } else {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            // Ids fall in 1000 to 50999; "123".hashCode() is 48690, and 48690 % 50000 + 1000 gives
            // 49690.
            mgr.notify(Math.abs(pid.hashCode()) % 50000 + 1000, builder.build());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void ensureChannel() {
        ensureChannels(activity);
    }

    private static NotificationManager manager(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // 两条频道：feige_msg 使用系统默认提示音，feige_msg_ring 无系统声音、只振动；已存在则不重建。
    private static void ensureChannels(Context ctx) {
        // Below O channels do not exist, so the builder's defaults stand in.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager mgr = manager(ctx);
        if (mgr == null) return;
        if (mgr.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "新消息",
                NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("后台收到新消息时弹出提醒");
            ch.enableVibration(true);
            mgr.createNotificationChannel(ch);
        }
        if (mgr.getNotificationChannel(QUIET_CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(QUIET_CHANNEL, "消息提示",
                NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("后台收到新消息时弹出提醒并播放提示音");
            // Clearing the sound leaves this channel with vibration only.
            ch.setSound(null, null);
            ch.enableVibration(true);
            mgr.createNotificationChannel(ch);
        }
    }
}
