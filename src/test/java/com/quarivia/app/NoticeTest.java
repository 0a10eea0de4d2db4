/*
 * Tests LocalNotifier.show and RingPlayer.ring through their page names, reading posted
 * notifications from Robolectric's shadow NotificationManager and played tones from
 * ShadowToneGenerator. Pausing the activity is what makes LocalNotifier treat the app as being in
 * the background.
 */
package com.quarivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final ShadowNotificationManager notifications = shadowOf(
            (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE));

    private Object page(String name) {
        return AppTest.web(controller.get()).getJavascriptInterface(name);
    }

    @Test
    public void showPostsOnlyInTheBackground() {
        LocalNotifier notice = (LocalNotifier) page("FeigeNotice");
        // While the activity is resumed, show posts nothing and returns false.
        assertFalse(notice.show("Alice", "hi", "12"));
        assertEquals(0, notifications.size());

        controller.pause();
        assertTrue(notice.show("Alice", "x".repeat(100), "u12"));
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Alice", posted.extras.getString(Notification.EXTRA_TITLE));
        // The message text is cut to its first 80 characters.
        assertEquals("x".repeat(80), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("feige_msg", posted.getChannelId());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent carries the peer id without its u prefix: u12 becomes 12.
        assertEquals("12", tap.getStringExtra(LocalNotifier.EXTRA_PEER));

        // A blank title and a null text both fall back to 新消息, and with a null peer id the tap
        // intent has no peer extra.
        assertTrue(notice.show(" ", null, null));
        Notification blank = notifications.getAllNotifications().stream().filter(n -> n != posted).findFirst().get();
        assertEquals("新消息", blank.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新消息", blank.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(shadowOf(blank.contentIntent).getSavedIntent().hasExtra(LocalNotifier.EXTRA_PEER));
    }

    @Test
    public void ringPlaysAndPostsQuietlyInTheBackground() {
        RingPlayer ring = (RingPlayer) page("FeigeRing");
        ring.ring("Alice", "hi", "12");
        // A tone plays in the foreground too; only the notification waits for the background.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(0, notifications.size());

        controller.pause();
        ring.ring("Alice", "hi", "12");
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        // When posted from ring, the notification uses the feige_msg_ring channel, while show uses
        // feige_msg.
        assertEquals("feige_msg_ring", notifications.getAllNotifications().get(0).getChannelId());
    }
}
