package com.telrovex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;

import org.json.JSONObject;

/**
 * AlarmManager alarms are cleared on reboot — restore every still-future reminder from the
 * stored schedule as soon as the device boots.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other broadcast delivered here is ignored; only boot triggers the restore.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) return;

        SharedPreferences store = context.getSharedPreferences("kickoff_reminders_meta", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();

        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            // Each entry is parsed on its own, so a non-JSON value or a missing "at" skips only
            // that entry.
            try {
                JSONObject meta = new JSONObject(String.valueOf(entry.getValue()));
                long at = meta.getLong("at");
                String id = entry.getKey();
                // A due time equal to now also counts as passed.
                if (at <= now) {
                    // Due time already passed while the device was off — drop the stale record.
                    store.edit().remove(id).apply();
                    continue;
                }
                schedule(context, id, at, meta);
            } catch (Throwable ignored) {}
        }
    }

    /** Sets the alarm that brings reminder id, with meta's title and body, to ReminderReceiver at time at. */
    static void schedule(Context context, String id, long at, JSONObject meta) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, ReminderReceiver.class);
        i.setAction("com.telrovex.app.REMINDER");
        i.putExtra("id", id);
        i.putExtra("title", meta.optString("title"));
        i.putExtra("body", meta.optString("body"));
        // The id's hash is the request code, so each id maps to one PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes its extras instead of adding a second.
        PendingIntent pi = PendingIntent.getBroadcast(context, id.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // From Android 12, exact alarms need the user's permission and fail without it, so
        // fall back to an inexact alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }
}
