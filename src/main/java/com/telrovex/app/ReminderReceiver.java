/*
 * Handles a reminder broadcast by dropping the reminder's entry from the reminder metadata
 * preferences, then posting a notification whose tap opens MainActivity. onReceive checks the
 * action and extras before handing off to post, which builds and shows the notification.
 */
package com.telrovex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Receives a due reminder and shows its notification. */
public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent in) {
        if (!"com.telrovex.app.REMINDER".equals(in.getAction())) return;
        String id    = in.getStringExtra("id");
        String title = in.getStringExtra("title");
        String body  = in.getStringExtra("body");
        // Without an id or title there is nothing to key or show. Body may be null and is shown as
        // empty text.
        if (id == null || title == null) return;

        ctx.getSharedPreferences("kickoff_reminders_meta", Context.MODE_PRIVATE)
           .edit().remove(id).apply();

        // The id's hash is both the notification id and the PendingIntent request code, so a
        // repeated reminder id replaces its earlier notification.
        post(ctx, "kickoff_reminders", id.hashCode(), title, body);
    }

    /** Posts a notification on channel that opens MainActivity; nid is its request code and id. */
    static void post(Context ctx, String channel, int nid, String title, String body) {
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, nid, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist only from Android O, so older versions use the constructor
        // without a channel.
        Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, channel) : new Notification.Builder(ctx);
        Notification n = nb.setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(body == null ? "" : body)
                .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(nid, n);
    }
}
