package com.telrovex.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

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
        Map<String, String> data = message.getData();
        // Only goal messages are handled here.
        if (!"goal".equals(data.get("type"))) return;

        try {
            // A failure to show the notification drops that message.
            GoalNotifier.show(getApplicationContext(), data);
        } catch (Throwable ignored) {}
    }
}
