package com.telrovex.app;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * FCM is optional: if Firebase isn't initialized, every call here no-ops rather than throwing.
 */
final class FcmHelper {
    private FcmHelper() {}

    static boolean available(Context ctx) {
        try {
            // Any failure while checking is treated as Firebase being absent.
            return !FirebaseApp.getApps(ctx).isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Fetch the current token; if it changed (or we have none cached), hand it to SyncClient. */
    static void ensureToken(Context ctx) {
        // The listener runs later, so keep only the application context.
        final Context app = ctx.getApplicationContext();
        try {
            if (!available(app)) return;
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    try {
                        // A failed or empty fetch leaves the cached token untouched.
                        if (!task.isSuccessful() || task.getResult() == null) return;
                        String token = task.getResult();
                        String previous = SyncClient.prefs(app).getString("fcm_token", null);
                        // With no cached token, previous is null and this branch always runs.
                        if (!token.equals(previous)) {
                            SyncClient.onToken(app, token);
                        } else {
                            // Token unchanged — still run a full sync.
                            SyncClient.syncAll(app);
                        }
                    } catch (Throwable ignored) {}
                });
        } catch (Throwable ignored) {}
    }
}
