/*
 * Drives MainActivity through Robolectric the way a launcher start would, setting field text and
 * clicking buttons directly. The first test saves settings, checks the sync preferences and both
 * notification channels, then starts a second activity to see the saved values shown again. The
 * second test checks that Remind me ignores an empty title and non-numeric minutes. It then
 * expects a valid reminder to be stored and scheduled about thirty minutes ahead. When its alarm
 * fires, the reminder must post a notification that opens MainActivity and clear its stored entry.
 */
package com.telrovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The start: MainActivity as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start and resume, so channel creation and field loading in onCreate are
     * done when this returns.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Shared with SyncTest, which fills the Save fields through it.
     */
    static void type(MainActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(MainActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test public void saveStoresSettingsAndNextStartShowsThem() {
        MainActivity a = start();
        type(a, R.id.url, "https://example.test");
        type(a, R.id.key, "k1");
        type(a, R.id.follows, "[\"arsenal\",\"chelsea\"]");
        ((CheckBox) a.findViewById(R.id.goal_allowed)).setChecked(false);
        a.findViewById(R.id.save).performClick();

        SharedPreferences p = SharedPrefsUtil.sync(a);
        assertEquals("https://example.test", p.getString("url", null));
        assertEquals("k1", p.getString("key", null));
        assertEquals("[\"arsenal\",\"chelsea\"]", p.getString("follows", null));
        assertFalse(p.getBoolean("goal_allowed", true));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("kickoff_reminders"));
        assertNotNull(nm.getNotificationChannel(GoalNotifier.CHANNEL));

        // A new activity fills its views only from preferences, so matching text shows the values
        // were saved, not left over in the old views.
        MainActivity again = start();
        assertEquals("https://example.test", text(again, R.id.url));
        assertEquals("k1", text(again, R.id.key));
        assertEquals("[\"arsenal\",\"chelsea\"]", text(again, R.id.follows));
        assertFalse(((CheckBox) again.findViewById(R.id.goal_allowed)).isChecked());
    }

    @Test public void remindMeSetsAnAlarmThatPostsTheReminder() throws Exception {
        MainActivity a = start();
        SharedPreferences store = a.getSharedPreferences("kickoff_reminders_meta", Context.MODE_PRIVATE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        type(a, R.id.reminder_minutes, "30");
        // The title is still empty, so this click returns early even though the minutes are valid.
        a.findViewById(R.id.remind).performClick(); // no title
        type(a, R.id.reminder_title, "Kick-off");
        type(a, R.id.reminder_minutes, "soon");
        a.findViewById(R.id.remind).performClick();
        // Both rejected clicks must leave the store and the alarm list empty.
        assertTrue(store.getAll().isEmpty() && alarms.getScheduledAlarms().isEmpty());

        type(a, R.id.reminder_minutes, "30");
        long before = System.currentTimeMillis();
        a.findViewById(R.id.remind).performClick();
        assertTrue(store.contains("Kick-off"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long ahead = alarm.getTriggerAtMs() - before;
        // The trigger time is computed after before was read, so it is at least 1,800,000 ms
        // ahead; the one-minute upper bound leaves room for the time the click takes.
        assertTrue(ahead >= 30 * 60000 && ahead < 31 * 60000);

        // Sending the alarm's PendingIntent and idling the main looper acts as the alarm going
        // off.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Kick-off", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Firing the reminder removes its stored entry, so a later reboot won't restore it.
        assertFalse(store.contains("Kick-off"));
    }
}
