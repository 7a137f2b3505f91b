package com.telrovex.app;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Shows a goal message as a notification, unless goal alerts are off. */
final class GoalNotifier {
    static final String CHANNEL = "kickoff_goals";
    /** Each goal message gets its own notification id; the clock seeds it so a restart doesn't reuse one. */
    private static final AtomicInteger NEXT_ID = new AtomicInteger((int) System.currentTimeMillis());

    private GoalNotifier() {}

    static void show(Context ctx, Map<String, String> data) {
        if (!SharedPrefsUtil.sync(ctx).getBoolean("goal_allowed", true)) return;
        ReminderReceiver.post(ctx, CHANNEL, NEXT_ID.incrementAndGet(), data.get("title"), data.get("body"));
    }
}
