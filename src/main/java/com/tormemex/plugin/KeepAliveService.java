/*
 * Keeps the app process in the foreground and owns the single desktop sync server, held in a
 * static field. onStartCommand posts a quiet ongoing notification. If the desktopSyncEnabled
 * preference is true, it then starts the server on a background thread. Every static method
 * synchronizes on the class, so starting, stopping, status reads, pairing-code changes and
 * broadcasts never interleave. Each of them sees either no server or one whose startServer has
 * returned.
 */
package com.tormemex.plugin;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service yang menjaga proses app tetap hidup, sekaligus pemilik server
 * sinkronisasi desktop yang sedang berjalan.
 */
public class KeepAliveService extends Service {
    private static final String TAG = "KeepAliveService";
    static final int PORT = 8443;
    private static final int NOTIFICATION_ID = 7300;
    private static final String CHANNEL_ID = "tormemex_keepalive";

    // The one running desktop sync server; guarded by the class lock.
    private static DesktopSyncServer desktopSyncServer = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With count 0 and sound "none", ChannelHelper builds a null vibration pattern and no
        // sound at default importance, so the keep-alive notification stays quiet.
        ChannelHelper.ensureChannel(this, CHANNEL_ID, 0, 0, "none", false, false);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("TormeMex aktif")
                .setContentText("Menjaga penangkapan notifikasi tetap berjalan")
                .setOngoing(true)
                .build();
        // The same notification id is used on every start command, so a repeated start refreshes
        // one notification rather than adding another.
        startForeground(NOTIFICATION_ID, notification);

        // Desktop sync comes back after the service restarts, when the app left it enabled.
        boolean syncEnabled = getSharedPreferences(TormeMexPlugin.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("desktopSyncEnabled", false);
        if (syncEnabled) {
            final Context appContext = getApplicationContext();
            // onStartCommand runs on the main thread, while startDesktopSyncServerIfNeeded can
            // wait on the class lock and on server setup, so it is run on its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        startDesktopSyncServerIfNeeded(appContext);
                    } catch (Exception e) {
                        Log.w(TAG, "Gagal menyalakan ulang sinkronisasi desktop", e);
                    }
                }
            }, "TormeMexDesktopSyncStart").start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again and so brings the server back when sync is still enabled.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; clients only start it.
        return null;
    }

    /** Nyalakan server bila belum berjalan; kembalikan alamat yang didengarkannya. */
    public static synchronized String startDesktopSyncServerIfNeeded(Context context) throws IOException {
        // The field is set only after startServer returns. If createBound or startServer throws,
        // it stays null and the next call tries again, while a call with a server already running
        // just returns its hostname.
        if (desktopSyncServer == null) {
            DesktopSyncServer server = DesktopSyncServer.createBound(context, PORT);
            server.startServer();
            desktopSyncServer = server;
            Log.d(TAG, "Server sinkronisasi desktop berjalan di " + server.getHostname() + ":" + PORT);
        }
        return desktopSyncServer.getHostname();
    }

    public static synchronized void stopDesktopSyncServer() {
        if (desktopSyncServer != null) {
            desktopSyncServer.stop();
            desktopSyncServer = null;
            Log.d(TAG, "Server sinkronisasi desktop dihentikan");
        }
    }

    public static synchronized JSONObject getDesktopSyncStatus(Context context) throws JSONException {
        JSONObject status = new JSONObject();
        status.put("enabled", context.getSharedPreferences(TormeMexPlugin.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("desktopSyncEnabled", false));
        // The ip, port, connection and pairing fields are added only while running, so callers
        // must treat them as optional.
        status.put("running", desktopSyncServer != null);
        if (desktopSyncServer != null) {
            status.put("ip", desktopSyncServer.getHostname());
            status.put("port", desktopSyncServer.getBoundPort());
            status.put("connectedCount", desktopSyncServer.getConnectedCount());
            status.put("pairingCode", desktopSyncServer.getOrCreatePairingCode());
            status.put("pairingCodeExpiresIn", desktopSyncServer.getPairingCodeRemainingSeconds());
        }
        return status;
    }

    /** Kode pairing baru; tanpa server berjalan, kode disimpan di preferensi untuk server berikutnya. */
    public static synchronized String regeneratePairingCode(Context context) {
        // Without a running server, a throwaway instance is made only to produce the code; it is
        // neither started nor stored in desktopSyncServer.
        DesktopSyncServer server = desktopSyncServer != null
                ? desktopSyncServer
                : new DesktopSyncServer(context, PORT);
        return server.regeneratePairingCode();
    }

    public static synchronized void broadcastToDesktopSync(JSONObject payload) {
        // With no server running, the payload is dropped, not queued.
        if (desktopSyncServer != null) {
            desktopSyncServer.broadcastNewMessage(payload);
        }
    }
}
