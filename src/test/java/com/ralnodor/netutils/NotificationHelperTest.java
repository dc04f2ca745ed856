/*
 * Checks that NotificationHelper posts a notification under the given id carrying the title, text,
 * ticker, icon and progress passed in, marked as ongoing, and that cancelling that id removes it.
 */
package com.ralnodor.netutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void showsOngoingNotificationUntilCancelled() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationHelper helper = NotificationHelper.getInstance(context);
        // As DownloadService calls it: the maximum, then the progress.
        helper.showNotification(context, 7, "text", "title", "ticker", android.R.drawable.stat_sys_download, true, 100, 40);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        // Masking with FLAG_ONGOING_EVENT checks that one bit alone, whatever other flags are set.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("ticker", notification.tickerText.toString());
        assertEquals(android.R.drawable.stat_sys_download, notification.getSmallIcon().getResId());
        // The maximum 100 and the progress 40 end up in the notification's progress extras.
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(40, notification.extras.getInt(Notification.EXTRA_PROGRESS));

        // cancel takes only the id, 7, and afterwards the manager holds no notification under it.
        helper.cancel(7);
        assertNull(shadowOf(manager).getNotification(7));
    }
}
