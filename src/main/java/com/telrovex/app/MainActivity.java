/*
 * Builds the main screen: on start it creates the reminder and goal notification channels, fills
 * the sync fields and the goal checkbox from the sync preferences, and wires two buttons. Save
 * writes the server config, then the goal-alert flag, then the follows list through SyncClient and
 * SharedPrefsUtil. Remind me stores a reminder as JSON under its title in the
 * kickoff_reminders_meta preferences and passes it to BootReceiver.schedule. Last,
 * FcmHelper.ensureToken is asked for a messaging token.
 */
package com.telrovex.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/** The start: sync settings, goal alerts and reminders. */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);

        // Channels exist from API 26; making one again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("kickoff_reminders",
                    getString(R.string.reminders), NotificationManager.IMPORTANCE_DEFAULT));
            nm.createNotificationChannel(new NotificationChannel(GoalNotifier.CHANNEL,
                    getString(R.string.goal_alerts), NotificationManager.IMPORTANCE_HIGH));
        }

        final EditText url = findViewById(R.id.url);
        final EditText key = findViewById(R.id.key);
        final EditText follows = findViewById(R.id.follows);
        final CheckBox goal = findViewById(R.id.goal_allowed);
        // These defaults are what an empty store shows: blank url and key, an empty JSON array of
        // follows, and goal alerts on, the same default GoalNotifier.show reads before posting.
        SharedPreferences p = SharedPrefsUtil.sync(this);
        url.setText(p.getString("url", ""));
        key.setText(p.getString("key", ""));
        follows.setText(p.getString("follows", "[]"));
        goal.setChecked(p.getBoolean("goal_allowed", true));

        // The config is saved before the follows, so the sync they start sees it.
        findViewById(R.id.save).setOnClickListener(v -> {
            SyncClient.saveConfig(this, url.getText().toString(), key.getText().toString());
            SharedPrefsUtil.setGoalAllowed(this, goal.isChecked());
            SyncClient.saveFollows(this, follows.getText().toString());
        });

        final EditText title = findViewById(R.id.reminder_title);
        final EditText minutes = findViewById(R.id.reminder_minutes);
        // The title is the reminder's id, so the same title replaces its reminder.
        findViewById(R.id.remind).setOnClickListener(v -> {
            String id = title.getText().toString();
            if (id.isEmpty()) return;
            try {
                // Minutes become milliseconds through the factor 60000, so an entry of 30 sets the
                // alarm 1,800,000 ms after the current time.
                long at = System.currentTimeMillis() + Long.parseLong(minutes.getText().toString()) * 60000;
                JSONObject meta = new JSONObject().put("at", at).put("title", id);
                // The stored copy is what BootReceiver reads back to reschedule after a reboot,
                // and the reminder's alarm removes it once it fires, as the tests expect.
                getSharedPreferences("kickoff_reminders_meta", Context.MODE_PRIVATE)
                        .edit().putString(id, meta.toString()).apply();
                BootReceiver.schedule(this, id, at, meta);
            } catch (NumberFormatException | JSONException ignored) {} // minutes that aren't a number set nothing
        });

        // Runs on every onCreate, after both listeners are set.
        FcmHelper.ensureToken(this);
    }
}
