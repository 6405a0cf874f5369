/*
 * Tests KeepAliveService and the desktop sync commands through a CordovaHost, checking the server
 * only through getDesktopSyncStatus and not by connecting to it. The server is reached through
 * static calls on KeepAliveService, so tearDown stops it after each test and no test inherits a
 * running server. Status reports enabled, running, ip, port, connectedCount and an eight-digit
 * pairing code with its remaining lifetime in seconds.
 */
package com.tormemex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server that createBound starts listens on the LAN address: its state is checked, never connected to. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {
    private final CordovaHost host = new CordovaHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Stops the server before the host closes.
        KeepAliveService.stopDesktopSyncServer();
        host.close();
    }

    @Test
    public void startKeepAliveRunsTheServiceInTheForeground() throws Exception {
        // startKeepAlive only asks Android to start the service; the test then reads the queued
        // intent and runs the service itself.
        assertEquals("started", host.call("startKeepAlive", "[]").getStrMessage());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());

        // Android then runs the service; with desktop sync left enabled, the server comes back.
        app.getSharedPreferences(TormeMexPlugin.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("desktopSyncEnabled", true).apply();
        // The preference is written before create, so the service sees desktop sync as enabled
        // when it starts.
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, started).create().get();
        // START_STICKY asks Android to restart the service after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The server comes up in the background, so status is polled every 20 ms for up to ten
        // seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!status().getBoolean("running") && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(status().getBoolean("running"));
    }

    @Test
    public void startDesktopSyncRunsOneServerAndReportsIt() throws Exception {
        // The command answers with the device's LAN address, the same one that status reports.
        String ip = host.call("startDesktopSync", "[]").getStrMessage();
        assertEquals(DesktopSyncServer.getLocalIpAddress(), ip);
        JSONObject status = status();
        assertTrue(status.getBoolean("enabled"));
        assertTrue(status.getBoolean("running"));
        assertEquals(ip, status.getString("ip"));
        assertEquals(KeepAliveService.PORT, status.getInt("port"));
        assertEquals(0, status.getInt("connectedCount"));
        // An eight-digit pairing code that expires within 600 seconds.
        assertTrue(status.getString("pairingCode").matches("\\d{8}"));
        long expiresIn = status.getLong("pairingCodeExpiresIn");
        assertTrue(expiresIn > 0 && expiresIn <= 600);

        // A second server on the same port could not bind: the same one answers.
        assertEquals(ip, host.call("startDesktopSync", "[]").getStrMessage());
        // The unchanged code shows that the second call left the running server and its code
        // alone.
        assertEquals(status.getString("pairingCode"), status().getString("pairingCode"));
    }

    @Test
    public void regeneratePairingCodeWhileRunningAndWhileStopped() throws Exception {
        host.call("startDesktopSync", "[]");
        String old = status().getString("pairingCode");
        // The command returns the new code, which differs from the old one and matches what status
        // now reports.
        String fresh = host.call("regeneratePairingCode", "[]").getStrMessage();
        assertTrue(fresh.matches("\\d{8}"));
        assertNotEquals(old, fresh);
        assertEquals(fresh, status().getString("pairingCode"));

        host.call("stopDesktopSync", "[]");
        // A code made while stopped survives the next start, so the code is kept apart from any
        // running server.
        String next = host.call("regeneratePairingCode", "[]").getStrMessage();
        host.call("startDesktopSync", "[]");
        assertEquals(next, status().getString("pairingCode"));
    }

    @Test
    public void stopDesktopSyncStopsAndDisables() throws Exception {
        host.call("startDesktopSync", "[]");
        assertEquals("stopped", host.call("stopDesktopSync", "[]").getStrMessage());
        JSONObject status = status();
        assertFalse(status.getBoolean("enabled"));
        assertFalse(status.getBoolean("running"));
        // The ip field is left out while stopped.
        assertFalse(status.has("ip"));
    }

    @Test
    public void pushToDesktopSyncAnswersOkWithAndWithoutAServer() {
        // The push answers ok with no server running, with one running and with a non-object
        // element alike.
        assertEquals("ok", host.call("pushToDesktopSync", "[{\"title\":\"Ani\"}]").getStrMessage());
        host.call("startDesktopSync", "[]");
        assertEquals("ok", host.call("pushToDesktopSync", "[{\"title\":\"Ani\"}]").getStrMessage());
        assertEquals("ok", host.call("pushToDesktopSync", "[\"bukan objek\"]").getStrMessage());
    }

    private JSONObject status() throws Exception {
        // getMessage gives the status as JSON text.
        return new JSONObject(host.call("getDesktopSyncStatus", "[]").getMessage());
    }
}
