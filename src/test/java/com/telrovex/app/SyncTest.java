/*
 * Runs the sync path end to end against a local HTTPS RpcServer: Save on the main screen stores
 * the config and follows, and onNewToken supplies the device token. The first test expects
 * register_device then set_follows, the version and follows recorded for the token, and both
 * pending flags cleared. It also expects the last of two quick saves to win. The second test
 * expects a wrong key to stop the run before set_follows, record nothing and keep both flags
 * pending.
 */
package com.telrovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.RpcServer;

/** Sync with the server: Save on the main screen, then a token from FCM. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Set by each test; stop() calls it after every test, so each test must start a server.
     */
    private RpcServer server;

    @After public void stop() {
        server.stop();
    }

    static void save(MainActivity a, String url, String key, String follows) {
        MainActivityTest.type(a, R.id.url, url);
        MainActivityTest.type(a, R.id.key, key);
        MainActivityTest.type(a, R.id.follows, follows);
        a.findViewById(R.id.save).performClick();
    }

    /** Waits, at most 10 s, until the server has seen n calls, then until none came for 0.5 s. */
    void awaitCalls(int n) throws InterruptedException {
        // If n calls never arrive, the wait simply ends and the asserts that follow report the
        // shortfall.
        for (int i = 0; i < 200 && server.calls.size() < n; i++) Thread.sleep(50);
        for (int seen = -1; seen != server.calls.size(); Thread.sleep(500)) seen = server.calls.size();
    }

    @Test public void saveAndTokenSyncTheDeviceAndItsFollows() throws Exception {
        server = RpcServer.start(0, "secret");
        MainActivity a = MainActivityTest.start();
        String url = "https://localhost:" + server.port();
        save(a, url, "secret", "[\"arsenal\",\"chelsea\"]");
        Robolectric.setupService(GoalMessagingService.class).onNewToken("tok-1");
        awaitCalls(2);
        assertEquals(Arrays.asList("register_device", "set_follows"), server.calls);
        assertEquals("2.0", server.versions.get("tok-1"));
        assertEquals(Arrays.asList("arsenal", "chelsea"), server.follows.get("tok-1"));
        SharedPreferences p = SharedPrefsUtil.sync(a);
        // Read with a default of true, so false proves the sync wrote and cleared the flag.
        assertFalse(p.getBoolean("needs_register", true));
        assertFalse(p.getBoolean("needs_sync", true));

        // Holding the call list keeps set_follows in flight during a second save.
        synchronized (server.calls) {
            save(a, url, "secret", "[\"everton\"]");
            Thread.sleep(1000);
            // The first follows call is blocked in the server's synchronized calls.add while this
            // block holds the list, so this save overlaps it; the final follows must still be this
            // save's list.
            save(a, url, "secret", "[\"fulham\"]");
        }
        awaitCalls(4);
        assertEquals(Collections.singletonList("fulham"), server.follows.get("tok-1"));
    }

    @Test public void rejectedKeyStopsTheSyncAndKeepsItPending() throws Exception {
        server = RpcServer.start(0, "secret");
        MainActivity a = MainActivityTest.start();
        save(a, "https://localhost:" + server.port(), "wrong", "[\"arsenal\"]");
        Robolectric.setupService(GoalMessagingService.class).onNewToken("tok-2");
        // The server records the call name before checking the key, so a rejected register_device
        // still counts toward this wait even though it answers 401.
        awaitCalls(1);
        // Save's own sync run may also see the token, so registration can be tried twice.
        assertTrue(server.calls.contains("register_device"));
        // The rejected key must end the run before any follows are sent.
        assertFalse(server.calls.contains("set_follows"));
        assertTrue(server.versions.isEmpty());
        SharedPreferences p = SharedPrefsUtil.sync(a);
        // Read with a default of false, so true proves the flags were written and kept.
        assertTrue(p.getBoolean("needs_register", false));
        assertTrue(p.getBoolean("needs_sync", false));
    }
}
