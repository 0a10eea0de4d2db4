/*
 * When the page calls ring, plays a notification sound for an incoming message. Only when
 * LocalNotifier reports that the app is not in the foreground does it also post a notification
 * through LocalNotifier, with false as the last argument.
 */
package com.quarivia.app;

import android.app.Activity;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.util.Log;
import android.webkit.JavascriptInterface;

// 应用自己播放提示音;在后台时再走静音频道弹出通知,避免系统重复响铃。
public final class RingPlayer {
    private static final String TAG = "FeigeRing";
    private final Activity activity;

    public RingPlayer(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void ring(String peer, String text, String peerId) {
        // The sound plays in the foreground as well; only the notification depends on the
        // foreground check.
        play();
        if (!LocalNotifier.isForeground()) LocalNotifier.post(activity, peer, text, peerId, false);
    }

    // 默认通知铃声;取不到时用系统提示音代替。
    private void play() {
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(activity,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
                return;
            }
            // This fallback is a 300 ms beep at full notification volume. Any exception from
            // either path is only logged, so a ring call from the page never throws.
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                .startTone(ToneGenerator.TONE_PROP_BEEP, 300);
        } catch (Exception e) {
            Log.w(TAG, "play " + e.getMessage());
        }
    }
}
