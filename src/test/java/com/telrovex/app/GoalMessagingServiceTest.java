/*
 * Feeds FCM data messages straight to GoalMessagingService.onMessageReceived and reads what the
 * shadow NotificationManager recorded. One test expects each goal message to post its own
 * notification on the goal channel, carrying the message's title and body. The other expects a
 * message of another type, and a goal message sent after goal alerts are turned off, to post
 * nothing.
 */
package com.telrovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Goal alerts: what FCM hands to GoalMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class GoalMessagingServiceTest {

    static GoalMessagingService service() {
        return Robolectric.setupService(GoalMessagingService.class);
    }

    /**
     * Every message carries the same title and body, so only the type differs between cases.
     */
    static RemoteMessage message(String type) {
        return new RemoteMessage.Builder("kickoff").addData("type", type)
                .addData("title", "Goal!").addData("body", "Arsenal 1-0").build();
    }

    static List<Notification> posted(Context c) {
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test public void goalMessagePostsItsOwnNotification() {
        GoalMessagingService s = service();
        s.onMessageReceived(message("goal"));
        // Two identical messages must give two notifications; GoalNotifier takes a fresh id from
        // its counter for each one, so the second doesn't replace the first.
        s.onMessageReceived(message("goal"));
        List<Notification> posted = posted(s);
        assertEquals(2, posted.size());
        Notification n = posted.get(0);
        assertEquals(GoalNotifier.CHANNEL, n.getChannelId());
        assertEquals("Goal!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Arsenal 1-0", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test public void otherTypesAndGoalAlertsOffPostNothing() {
        GoalMessagingService s = service();
        s.onMessageReceived(message("kickoff"));
        // The flag is turned off only between the two messages, so the kickoff message is checked
        // while alerts are still on.
        SharedPrefsUtil.setGoalAllowed(s, false);
        s.onMessageReceived(message("goal"));
        assertTrue(posted(s).isEmpty());
    }
}
