/*
 * Checks that BootReceiver acts only on a boot broadcast. A timezone change must leave the
 * reminder store untouched and set no alarm. A boot must reschedule only reminders whose time is
 * still ahead, drop past ones, and leave an entry that isn't JSON in place. Robolectric's shadow
 * AlarmManager supplies the alarms to check.
 */
package com.telrovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Reboot: BootReceiver restores the stored reminders. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test public void bootRestoresFutureRemindersOnly() {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences store = c.getSharedPreferences("kickoff_reminders_meta", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Three entries cover the cases: one 3,600,000 ms (an hour) ahead, one 1000 ms in the
        // past, and one that can't be parsed.
        store.edit().putString("future", "{\"at\":" + (now + 3600000) + ",\"title\":\"Derby\"}")
                .putString("past", "{\"at\":" + (now - 1000) + ",\"title\":\"Old\"}")
                .putString("bad", "not json").commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));

        new BootReceiver().onReceive(c, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(3, store.getAll().size());

        // Sent as a broadcast rather than a direct call, so delivery goes through Robolectric's
        // dispatch; idling the main looper runs the receiver before the checks.
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 3600000, alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertFalse(store.contains("past"));
        assertTrue(store.contains("bad"));
    }
}
