package com.telrovex.app;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives FCM messages and shows a notification for goal alerts.
 */
public class GoalMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        try {
            // Errors are swallowed so a sync failure never crashes the service.
            SyncClient.onToken(getApplicationContext(), token);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Copy the payload into this call's own map before handing it on.
        Map<String, String> data = new HashMap<>(message.getData());
        // Only goal messages are handled here.
        if (!"goal".equals(data.get("type"))) return;

        final Context ctx = getApplicationContext();
        try {
            // A failure to show the notification drops that message.
            GoalNotifier.show(ctx, data);
        } catch (Throwable ignored) {}
    }
}
