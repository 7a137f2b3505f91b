package com.telrovex.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Shared-preferences helpers for the sync settings. */
final class SharedPrefsUtil {

    private SharedPrefsUtil() {}

    /**
     * This one file also holds SyncClient's keys, so key names must stay distinct.
     */
    static SharedPreferences sync(Context c) {
        return c.getSharedPreferences("kickoff_sync", Context.MODE_PRIVATE);
    }

    /** Stores whether goal notifications are allowed. */
    static void setGoalAllowed(Context c, boolean allowed) {
        sync(c).edit().putBoolean("goal_allowed", allowed).apply();
    }
}
