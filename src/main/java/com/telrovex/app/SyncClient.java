/*
 * Keeps the device token and follows list in preferences and pushes them to a server through HTTP
 * POST RPC calls on one background thread. saveFollows and onToken set dirty flags and call
 * syncAll. syncAll first registers the device when needs_register is set, and only if that
 * succeeds does it send the follows with set_follows. Flags are cleared only after a 2xx response,
 * so failed work is retried on a later syncAll. saveConfig must have stored url and key first, or
 * syncAll sends nothing.
 */
package com.telrovex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs the follows list and the FCM token to the server via RPCs. Changes are
 * saved locally right away; the server URL and key are persisted in
 * SharedPreferences.
 */
final class SyncClient {

    /**
     * With a single thread, queued syncAll runs execute one at a time and never overlap.
     */
    private static final ExecutorService EX = Executors.newSingleThreadExecutor();
    /**
     * Delays in milliseconds slept after each failed attempt. The array length also caps post at
     * three attempts.
     */
    private static final long[] BACKOFF = {2000, 10000, 30000};

    private SyncClient() {}

    static SharedPreferences prefs(Context c) {
        return SharedPrefsUtil.sync(c);
    }

    /** Persists the server URL and key; only HTTPS URLs are accepted. */
    static void saveConfig(Context c, String url, String key) {
        if (url == null || key == null) return;
        if (!url.startsWith("https://")) return;
        prefs(c).edit().putString("url", url).putString("key", key).apply();
    }

    /** Stores the follows list and marks it for sync. */
    static void saveFollows(Context c, String followsJson) {
        prefs(c).edit()
                .putString("follows", followsJson == null ? "[]" : followsJson)
                .putBoolean("needs_sync", true)
                .apply();
        syncAll(c);
    }

    /** Token update: stored locally and synced to the server. */
    static void onToken(Context c, String token) {
        prefs(c).edit()
                .putString("fcm_token", token)
                .putBoolean("needs_register", true)
                .putBoolean("needs_sync", true)
                .apply();
        syncAll(c);
    }

    /** Retry pending sync tasks (token / follows) in the background. */
    static void syncAll(final Context c) {
        final Context app = c.getApplicationContext();
        EX.execute(new Runnable() { public void run() {
            SharedPreferences p = prefs(app);
            String token = p.getString("fcm_token", null);
            String url = p.getString("url", null);
            String key = p.getString("key", null);
            // Without a token or config nothing is sent, and the flags stay set for a later run.
            if (token == null || token.length() == 0 || url == null || key == null) return;
            boolean ok = true;
            // A missing flag counts as needing registration.
            if (p.getBoolean("needs_register", true)) {
                try {
                    JSONObject b = new JSONObject();
                    b.put("p_token", token);
                    b.put("p_version", "2.0");
                    ok = post(url, key, "register_device", b.toString());
                    if (ok) p.edit().putBoolean("needs_register", false).apply();
                } catch (Throwable t) { ok = false; }
            }
            // If registration failed, the follows are not sent, and needs_sync stays set.
            if (ok && p.getBoolean("needs_sync", false)) {
                try {
                    JSONObject b = new JSONObject();
                    b.put("p_token", token);
                    String follows = p.getString("follows", "[]");
                    b.put("p_follows", new JSONArray(follows));
                    // needs_sync is cleared only if the follows did not change while the request
                    // ran. Otherwise the flag stays set, and the syncAll queued by that
                    // saveFollows sends the newer list.
                    if (post(url, key, "set_follows", b.toString())
                            && follows.equals(p.getString("follows", "[]"))) {
                        p.edit().putBoolean("needs_sync", false).apply();
                    }
                } catch (Throwable ignored) {}
            }
        }});
    }

    /** POST to an RPC endpoint. Retries on network errors and non-4xx failures. */
    private static boolean post(String baseUrl, String key, String fn, String body) {
        for (int attempt = 0; attempt < BACKOFF.length; attempt++) {
            HttpURLConnection con = null;
            try {
                URL u = new URL(baseUrl + "/rest/v1/rpc/" + fn);
                con = (HttpURLConnection) u.openConnection();
                con.setRequestMethod("POST");
                con.setConnectTimeout(8000);
                con.setReadTimeout(10000);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("apikey", key);
                con.setRequestProperty("Authorization", "Bearer " + key);
                OutputStream out = con.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
                int code = con.getResponseCode();
                if (code >= 200 && code < 300) return true;
                // A 4xx means the server rejected the request itself, so repeating it cannot help.
                // Other non-2xx codes and exceptions fall through to the backoff sleep.
                if (code >= 400 && code < 500) return false; // client error, no retry
            } catch (Throwable ignored) {
            } finally {
                if (con != null) con.disconnect();
            }
            // Attempts 0, 1 and 2 sleep 2000, 10000 and 30000 ms, so a call that fails every time
            // returns false after about 42 s. An interrupt returns false at once.
            try { Thread.sleep(BACKOFF[attempt]); } catch (InterruptedException e) { return false; }
        }
        return false;
    }
}
