/*
 * Bridges a Cordova WebView to native Android notification features: execute() routes each JS
 * action name to a private handler, and that handler answers through its CallbackContext. Captured
 * notification events reach JS through sendEvent. It uses the kept-open callback registered by
 * startListening or, until one exists, a capped static buffer that flushBufferIfReady later drains
 * oldest first. Static fields hold the active WebView, the listener callback and remembered
 * content intents, so static callers in the same process can push events, relay mark-read actions
 * and reopen source conversations without a plugin instance. clearWebViewRefs drops the WebView
 * and callback on reset or destroy. Settings, pending priority keys and the desktop sync flag
 * persist in the private SharedPreferences file named by PREFS_NAME.
 */
package com.tormemex.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TormeMexPlugin extends CordovaPlugin {
    private static final String TAG = "TormeMexPlugin";
    /**
     * Kept-open callback from the latest startListening call. While it is null, sendEvent buffers
     * events instead of sending them. clearWebViewRefs sets it back to null.
     */
    private static CallbackContext listenerCallbackContext = null;

    /**
     * Package-private so other classes in this package can open the same preferences file. Keys
     * written here include keywords, priorityKeywords, mentionKeywords, blacklist, priorityList,
     * notifSettings, pendingPriorityKeys and desktopSyncEnabled. lastNotificationSeenAt is only
     * read here.
     */
    static final String PREFS_NAME = "tormemex_native_prefs";

    /** Antrean event saat WebView/JS belum siap (sebelum listener dipasang). */
    private static final List<JSONObject> eventBuffer = new ArrayList<>();
    /**
     * Once 200 events are buffered, each new event evicts the oldest, so the buffer never holds
     * more than 200 entries while JS is absent.
     */
    private static final int MAX_BUFFER_SIZE = 200;
    // Batas kuota gambar dalam buffer (~6 MB): mencegah OutOfMemory saat JS belum siap
    private static final int MAX_BUFFERED_IMAGE_BYTES = 6 * 1024 * 1024;
    /**
     * Running total of imageData string lengths, measured with length(), over the events currently
     * buffered. bufferEvent adds to it and subtracts on eviction, and flushBufferIfReady resets it
     * to zero.
     */
    private static int bufferedImageBytes = 0;
    /**
     * Written through setListenerConnected and reset to false by clearWebViewRefs.
     */
    private static boolean listenerConnected = false;
    // WebView aktif (diisi saat initialize, dilepas saat reset/destroy), dipakai service native
    // untuk menyuntik perintah (mis. tandai-dibaca dari desktop) ke WebView sehingga berjalan
    // lewat alur UI yang sama.
    private static org.apache.cordova.CordovaWebView activeWebView = null;

    /**
     * Callback waiting on the POST_NOTIFICATIONS prompt. onRequestPermissionResult answers it once
     * and nulls it. A second request made before the result arrives replaces it.
     */
    private CallbackContext pendingPermissionCallback = null;
    /**
     * Request code that ties onRequestPermissionResult back to requestPostNotificationPermission.
     */
    private static final int REQUEST_POST_NOTIFICATIONS = 9101;
    /**
     * Request code that onActivityResult checks first. Results carrying any other code are passed
     * to the superclass untouched.
     */
    private static final int PICK_SOUND_REQUEST_CODE = 4711;
    /**
     * Callback for the open audio picker. onActivityResult takes it and nulls it, so it is
     * answered at most once.
     */
    private CallbackContext pickSoundCallback = null;

    // Simpan referensi ke PendingIntent 'contentIntent' (tap notifikasi paling spesifik) per key
    // notifikasi, agar bisa dipicu ulang saat app JS minta "Buka di HP". Entri tertua dibuang
    // bila jumlahnya melebihi batas.
    private static final LinkedHashMap<String, android.app.PendingIntent> rememberedIntents =
            new LinkedHashMap<String, android.app.PendingIntent>(16, 0.75f, false) {
                // With accessOrder false the map keeps insertion order, so the eldest entry is the
                // key inserted first. Re-putting an existing key replaces its intent but keeps its
                // old position in the eviction order.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, android.app.PendingIntent> eldest) {
                    // Checked after every put. When the 201st distinct key arrives, size() is 201
                    // > 200 and the first-inserted key is dropped, so at most 200 intents are
                    // held.
                    return size() > MAX_REMEMBERED_INTENTS;
                }
            };
    /**
     * A compile-time constant, so removeEldestEntry sees 200 even though this field is declared
     * after the map.
     */
    private static final int MAX_REMEMBERED_INTENTS = 200;

    @Override
    public void initialize(CordovaInterface cordova, org.apache.cordova.CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Published statically so relayMarkReadToJs, which has no plugin instance, can reach this
        // WebView.
        activeWebView = webView;
    }

    /**
     * Runs when the WebView is torn down. After the static refs are cleared, later sendEvent calls
     * buffer their events instead of sending them to the dead page.
     */
    @Override
    public void onDestroy() {
        clearWebViewRefs();
        super.onDestroy();
    }

    @Override
    public void onReset() {
        // A page reload invalidates the old kept callback, so events buffer until the new page
        // calls startListening again.
        clearWebViewRefs();
        super.onReset();
    }

    /**
     * Lepas semua referensi statis ke CordovaWebView/CallbackContext saat WebView dimatikan/
     * di-reset. Mencegah kebocoran memori (context lama tertahan oleh referensi statis)
     * dan mencegah event native salah kirim ke WebView yang sudah mati.
     */
    private static synchronized void clearWebViewRefs() {
        // eventBuffer is deliberately left untouched, so events that arrive between a reset and
        // the next startListening still reach the new page.
        activeWebView = null;
        listenerCallbackContext = null;
        listenerConnected = false;
        Log.d(TAG, "Referensi WebView/callback dilepas (mencegah kebocoran & event salah kirim)");
    }

    /**
     * Minta WebView (bila masih aktif) menjalankan aksi "tandai dibaca" yang berasal dari luar
     * UI-nya sendiri (misalnya dari desktop sync) lewat hook JS window.TormeMexSync, agar
     * alurnya sama seperti tap tombol tandai-dibaca di app.
     */
    public static void relayMarkReadToJs(final int absNotifId, final String chatKey) {
        // Read into a local once, so the posted Runnable keeps using this WebView even if
        // clearWebViewRefs nulls the field before the Runnable runs.
        final org.apache.cordova.CordovaWebView webView = activeWebView;
        if (webView == null) {
            Log.w(TAG, "relayMarkReadToJs: WebView belum siap, aksi tandai-dibaca dari desktop dilewati");
            return;
        }
        // A null or empty key becomes the JS literal null. Otherwise JSONObject.quote yields a
        // quoted, escaped string, so any quotes inside the key stay part of it. For example, id 42
        // with no key builds handleRemoteMarkRead(42, null);
        final String chatKeyArg = (chatKey == null || chatKey.isEmpty()) ? "null" : JSONObject.quote(chatKey);
        // The guard on window.TormeMexSync makes the script a no-op when the page has not defined
        // the hook.
        final String js = "window.TormeMexSync && window.TormeMexSync.handleRemoteMarkRead("
                + absNotifId + ", " + chatKeyArg + ");";
        // evaluateJavascript must run on the main thread, and this static method may be called
        // from any service thread, so the call is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure here is only logged, and that mark-read action is dropped without
                    // a retry.
                    webView.getEngine().evaluateJavascript(js, null);
                } catch (Exception e) {
                    Log.w(TAG, "relayMarkReadToJs gagal menjalankan JS", e);
                }
            }
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Returning false for an unknown action lets Cordova report an invalid action to JS. Every
        // known action returns true and answers later through callbackContext.
        switch (action) {
            case "ensureChannel":
                ensureChannel(args, callbackContext);
                return true;
            case "startKeepAlive":
                startKeepAlive(callbackContext);
                return true;
            case "startListening":
                startListening(callbackContext);
                return true;
            case "syncSettings":
                syncSettings(args, callbackContext);
                return true;
            case "keepScreenOn":
                keepScreenOn(args, callbackContext);
                return true;
            case "checkDndAccess":
                checkDndAccess(callbackContext);
                return true;
            case "requestDndAccess":
                requestDndAccess(callbackContext);
                return true;
            case "clearPendingPriorityKeys":
                clearPendingPriorityKeys(args, callbackContext);
                return true;
            case "clearAllPendingPriority":
                clearAllPendingPriority(callbackContext);
                return true;
            case "previewNotification":
                previewNotification(args, callbackContext);
                return true;
            case "openOriginalMessage":
                openOriginalMessage(args, callbackContext);
                return true;
            case "getAppIcon":
                getAppIcon(args, callbackContext);
                return true;
            case "listRingtones":
                listRingtones(callbackContext);
                return true;
            case "pickCustomSound":
                pickCustomSound(callbackContext);
                return true;
            case "getLastSeenTimestamp":
                getLastSeenTimestamp(callbackContext);
                return true;
            case "checkPermission":
                checkPermission(callbackContext);
                return true;
            case "openNotificationSettings":
                openNotificationSettings(callbackContext);
                return true;
            case "requestPostNotificationPermission":
                requestPostNotificationPermission(callbackContext);
                return true;
            // Aksi desktop sync dijalankan di background thread agar tidak menahan WebView/UI thread.
            case "startDesktopSync":
                cordova.getThreadPool().execute(new Runnable() {
                    @Override public void run() { startDesktopSync(callbackContext); }
                });
                return true;
            case "stopDesktopSync":
                cordova.getThreadPool().execute(new Runnable() {
                    @Override public void run() { stopDesktopSync(callbackContext); }
                });
                return true;
            case "getDesktopSyncStatus":
                cordova.getThreadPool().execute(new Runnable() {
                    @Override public void run() { getDesktopSyncStatus(callbackContext); }
                });
                return true;
            case "regeneratePairingCode":
                cordova.getThreadPool().execute(new Runnable() {
                    @Override public void run() { regeneratePairingCodeAction(callbackContext); }
                });
                return true;
            case "pushToDesktopSync":
                // Runs directly on the execute thread, unlike the four desktop sync actions above.
                pushToDesktopSync(args, callbackContext);
                return true;
            case "kickListenerRebind":
                kickListenerRebind(callbackContext);
                return true;
            default:
                return false;
        }
    }

    /**
     * Paksa sistem (Android) untuk mem-bind ulang NotificationListenerService dengan cara
     * mematikan lalu menyalakan komponennya. Dipakai sebagai jalur pemulihan manual bila
     * listener tidak tersambung walau izinnya sudah aktif.
     */
    private void kickListenerRebind(CallbackContext callbackContext) {
        try {
            Context appContext = cordova.getActivity().getApplicationContext();
            // Success only means both component-state changes were issued without throwing.
            // Whether the system rebinds the listener is not checked.
            toggleListenerComponent(appContext);
            Log.d(TAG, "kickListenerRebind: komponen di-toggle untuk memicu rebind");
            callbackContext.success("kicked");
        } catch (Exception e) {
            Log.w(TAG, "kickListenerRebind gagal", e);
            callbackContext.error("Gagal kick listener: " + e.getMessage());
        }
    }

    /**
     * Matikan lalu nyalakan lagi NotificationCatcherService tanpa menghentikan proses app.
     */
    public static void toggleListenerComponent(Context appContext) {
        // Disabling and then enabling the listener component makes the system unbind it and bind
        // it again. DONT_KILL_APP keeps this process, and with it all static state in this class,
        // alive.
        android.content.pm.PackageManager pm = appContext.getPackageManager();
        ComponentName component = new ComponentName(appContext, NotificationCatcherService.class);
        pm.setComponentEnabledSetting(
                component,
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                android.content.pm.PackageManager.DONT_KILL_APP
        );
        // Re-enabling must follow immediately. If the component were left disabled, the listener
        // would stay unbound.
        pm.setComponentEnabledSetting(
                component,
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                android.content.pm.PackageManager.DONT_KILL_APP
        );
    }

    private void startListening(CallbackContext callbackContext) {
        // Replaces any earlier listener callback, so only the page that called last receives
        // events.
        listenerCallbackContext = callbackContext;
        PluginResult result = new PluginResult(PluginResult.Status.OK, "listening_started");
        // setKeepCallback(true) keeps the JS success handler registered, so each later sendEvent
        // result reaches the same handler.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        // WebView sudah siap sekarang, langsung flush event yang ditumpuk
        flushBufferIfReady();
    }

    /**
     * Kirim event notifikasi ke JS. Jika WebView/JS belum siap (listenerCallbackContext null),
     * event disimpan dulu di buffer.
     */
    public static synchronized void sendEvent(JSONObject event) {
        // This method synchronizes on the class, which bufferEvent and flushBufferIfReady also
        // use. Service threads therefore cannot interleave with buffering or with a flush in
        // progress.
        if (listenerCallbackContext == null) {
            bufferEvent(event);
            return;
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, event);
        // Each live event also keeps the callback open. Without this, the first event would end
        // the listener.
        result.setKeepCallback(true);
        listenerCallbackContext.sendPluginResult(result);
    }

    private static synchronized void bufferEvent(JSONObject event) {
        // Batasi kuota memori gambar (base64) di buffer, agar WebView yang mati lama tidak
        // membuat aplikasi kehabisan memori (OutOfMemory). Lepaskan field gambar bila kuota penuh.
        String imageData = event.optString("imageData", null);
        // Images over quota are stripped and the event is still buffered. For example, with
        // 6,200,000 counted, a 100,000-char image makes 6,300,000 > 6,291,456, so imageData is
        // removed and the total is not raised.
        if (imageData != null) {
            if (bufferedImageBytes + imageData.length() > MAX_BUFFERED_IMAGE_BYTES) {
                event.remove("imageData");
                Log.d(TAG, "Kuota gambar buffer penuh, gambar dilepas dari event ini");
            } else {
                bufferedImageBytes += imageData.length();
            }
        }

        // Eviction happens before the add, so the list never exceeds 200. The evicted event's
        // image length is subtracted from the total.
        if (eventBuffer.size() >= MAX_BUFFER_SIZE) {
            JSONObject removed = eventBuffer.remove(0); // Buang yang paling lama
            String removedImage = removed != null ? removed.optString("imageData", null) : null;
            if (removedImage != null) {
                // Floored at zero so the running total can never go negative.
                bufferedImageBytes = Math.max(0, bufferedImageBytes - removedImage.length());
            }
        }
        eventBuffer.add(event);
        Log.d(TAG, "Event dibuffer, WebView/JS belum siap. Buffer size=" + eventBuffer.size());
    }

    /** Flush semua event yang tertumpuk saat JS akhirnya siap. */
    public static synchronized void flushBufferIfReady() {
        // Without a listener there is nothing to send to, and the events stay buffered in order.
        if (listenerCallbackContext == null || eventBuffer.isEmpty()) {
            return;
        }
        // Sent in arrival order, oldest first, each with a kept callback.
        for (JSONObject event : eventBuffer) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, event);
            result.setKeepCallback(true);
            listenerCallbackContext.sendPluginResult(result);
        }
        // Cleared only after every event is sent, so each buffered event is delivered once. The
        // image total resets together with the list.
        eventBuffer.clear();
        bufferedImageBytes = 0;
    }

    /**
     * A plain unsynchronized write of the flag. clearWebViewRefs resets it to false.
     */
    public static void setListenerConnected(boolean connected) {
        listenerConnected = connected;
    }

    private void ensureChannel(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject config = args.getJSONObject(0);
            // channelId is required: if it is missing, getString throws and the error callback
            // fires. The other options default to one 150 ms vibration, the default sound, normal
            // importance and no DND bypass.
            String channelId = config.getString("channelId");
            int vibrateCount = config.optInt("vibrateCount", 1);
            int vibrateDuration = config.optInt("vibrateDuration", 150);
            String sound = config.optString("sound", "default");
            boolean highImportance = config.optBoolean("highImportance", false);
            boolean bypassDnd = config.optBoolean("bypassDnd", false);

            Context appContext = cordova.getActivity().getApplicationContext();
            ChannelHelper.ensureChannel(appContext, channelId, vibrateCount, vibrateDuration, sound, highImportance, bypassDnd);
            callbackContext.success("channel_ready");
        } catch (JSONException e) {
            callbackContext.error("Gagal membuat channel: " + e.getMessage());
        }
    }

    /**
     * Each list is stored as JSON array text, and notifSettings as object text or "{}". All keys
     * go through one editor, and apply() writes them asynchronously, so success is returned before
     * the disk write finishes. A missing first argument fails with a JSONException.
     */
    private void syncSettings(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject s = args.getJSONObject(0);
            android.content.SharedPreferences prefs = cordova.getActivity()
                    .getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor e = prefs.edit();

            e.putString("keywords", jsonArrayOrEmpty(s, "keywords"));
            e.putString("priorityKeywords", jsonArrayOrEmpty(s, "priorityKeywords"));
            e.putString("mentionKeywords", jsonArrayOrEmpty(s, "mentionKeywords"));
            e.putString("blacklist", jsonArrayOrEmpty(s, "blacklist"));
            e.putString("priorityList", jsonArrayOrEmpty(s, "priorityList"));
            // Simpan pengaturan notifikasi agar bisa dibaca langsung dari sisi native.
            JSONObject ns = s.optJSONObject("notifSettings");
            e.putString("notifSettings", ns != null ? ns.toString() : "{}");
            e.apply();
            callbackContext.success("synced");
        } catch (JSONException e) {
            callbackContext.error("Gagal sync settings: " + e.getMessage());
        }
    }

    private String jsonArrayOrEmpty(JSONObject obj, String key) {
        // optJSONArray returns null both for a missing key and for a non-array value, so either
        // case is stored as "[]".
        JSONArray arr = obj.optJSONArray(key);
        return arr != null ? arr.toString() : "[]";
    }

    private void startKeepAlive(CallbackContext callbackContext) {
        try {
            Context appContext = cordova.getActivity().getApplicationContext();
            Intent intent = new Intent(appContext, KeepAliveService.class);
            // startForegroundService hanya ada di API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent);
            } else {
                appContext.startService(intent);
            }
            // Success only means the start request did not throw. The service's own startup is not
            // awaited.
            callbackContext.success("started");
        } catch (Exception e) {
            callbackContext.error("Gagal start keep-alive: " + e.getMessage());
        }
    }

    private void keepScreenOn(JSONArray args, CallbackContext callbackContext) {
        try {
            // With no argument the flag is cleared. A first argument that cannot be read as a
            // boolean throws and is reported through the catch.
            final boolean enable = args.length() > 0 && args.getBoolean(0);
            final Activity activity = cordova.getActivity();
            // Window flags are changed on the UI thread. The success callback below is sent right
            // after posting, before the flag has actually been applied.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (enable) {
                        // Tahan layar tetap nyala selama window aplikasi tampil.
                        activity.getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        );
                    } else {
                        activity.getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        );
                    }
                }
            });
            callbackContext.success(enable ? "screen_on_enabled" : "screen_on_disabled");
        } catch (JSONException e) {
            callbackContext.error("Gagal set keepScreenOn: " + e.getMessage());
        }
    }

    private void checkDndAccess(CallbackContext callbackContext) {
        NotificationManager manager = (NotificationManager) cordova.getActivity()
                .getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as not granted. JS receives a boolean rather than a
        // string.
        boolean granted = manager != null && manager.isNotificationPolicyAccessGranted();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, granted));
    }

    private void requestDndAccess(CallbackContext callbackContext) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            // NEW_TASK lets the settings screen start as its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().startActivity(intent);
            callbackContext.success("opened_settings");
        } catch (Exception e) {
            callbackContext.error("Gagal membuka pengaturan DND access: " + e.getMessage());
        }
    }

    private void clearPendingPriorityKeys(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONArray keysToClear = args.getJSONArray(0);
            Context appContext = cordova.getActivity().getApplicationContext();
            android.content.SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            JSONArray remaining = new JSONArray();
            // An empty key array means clear everything: remaining stays empty and the stored list
            // becomes [].
            boolean clearAll = keysToClear.length() == 0;
            if (!clearAll) {
                JSONArray current = new JSONArray(prefs.getString("pendingPriorityKeys", "[]"));
                java.util.Set<String> clearSet = new java.util.HashSet<>();
                for (int i = 0; i < keysToClear.length(); i++) clearSet.add(keysToClear.optString(i));
                for (int i = 0; i < current.length(); i++) {
                    // Entri bisa berupa string murni atau objek {k,t}; tangani keduanya.
                    JSONObject entry = current.optJSONObject(i);
                    String k;
                    long ts;
                    if (entry != null) {
                        k = entry.optString("k", "");
                        ts = entry.optLong("t", 0);
                    } else {
                        // Plain string entries carry no time, so they are rewritten as objects
                        // with t set to 0.
                        k = current.optString(i, "");
                        ts = 0;
                    }
                    // Empty keys are dropped as well, so the rewrite normalizes the list to {k,t}
                    // objects. For example, current ["a",{"k":"b","t":5}] minus ["a"] stores
                    // [{"k":"b","t":5}].
                    if (k.length() != 0 && !clearSet.contains(k)) {
                        JSONObject obj = new JSONObject();
                        obj.put("k", k);
                        obj.put("t", ts);
                        remaining.put(obj);
                    }
                }
            }
            // Written even when nothing was removed, which still normalizes any plain-string
            // entries.
            prefs.edit().putString("pendingPriorityKeys", remaining.toString()).apply();
            // Jika tidak ada yang tersisa, alarm native dan notifikasi pengingat native boleh dimatikan
            if (remaining.length() == 0) {
                RepeatAlertReceiver.cancelAlarm(appContext);
                RepeatAlertReceiver.cancelRepeatNotification(appContext);
            }

            callbackContext.success("cleared");
        } catch (JSONException e) {
            callbackContext.error("Gagal clear pending priority keys: " + e.getMessage());
        }
    }

    /**
     * Hapus SEMUA notifikasi prioritas yang masih tertunda beserta alarm pengingatnya.
     */
    private void clearAllPendingPriority(CallbackContext callbackContext) {
        Context appContext = cordova.getActivity().getApplicationContext();
        // Everything, including the preference list and the alarms, is handled by
        // RepeatAlertReceiver.clearAllPendingPriority.
        RepeatAlertReceiver.clearAllPendingPriority(appContext);
        callbackContext.success("cleared-all");
    }

    /**
     * Putar nada peringatan untuk tes langsung dari sisi native, dengan getar sebagai cadangan.
     */
    private void previewNotification(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject s = args.getJSONObject(0);
            int vibrateCount = s.optInt("vibrateCount", 1);
            int vibrateDuration = s.optInt("vibrateDuration", 150);
            String sound = s.optString("sound", "default");

            Context appContext = cordova.getActivity().getApplicationContext();
            // The silent or DND state is read before the sound plays, and is then passed into the
            // volume calculation below.
            boolean silentOrDnd = ChannelHelper.isSilentOrDnd(appContext);
            ChannelHelper.playSoundBypassing(appContext, sound);
            // Getar dipakai bila nada yang dipilih tidak bisa di-resolve, ATAU bila volume
            // efektif nada tidak lebih dari 50%.
            boolean playedSound = ChannelHelper.resolveSoundUri(sound) != null
                    && ChannelHelper.getEffectiveSoundVolumePercent(appContext, silentOrDnd) > 50;
            // For example, a resolvable sound at 40% effective volume still vibrates, and so does
            // a sound that cannot be resolved, at any volume.
            if (!playedSound) ChannelHelper.vibrateNow(appContext, vibrateCount, vibrateDuration);
            callbackContext.success("previewed");
        } catch (JSONException e) {
            callbackContext.error("Gagal preview notifikasi: " + e.getMessage());
        }
    }

    /**
     * Simpan contentIntent sebuah notifikasi supaya bisa dipakai ulang untuk fitur
     * "Buka di HP" nanti.
     */
    static void rememberContentIntent(String key, android.app.PendingIntent intent) {
        // A null key or intent is ignored. Locking on the map itself pairs with the read in
        // openOriginalMessage, which may run on a different thread.
        if (key == null || intent == null) return;
        synchronized (rememberedIntents) {
            rememberedIntents.put(key, intent);
        }
    }

    /**
     * Membuka percakapan/sumber notifikasi di aplikasi aslinya, dengan mencoba urutan:
     * (1) contentIntent dari cache in-memory, (2) contentIntent dari notifikasi AKTIF di tray
     * (findActiveContentIntent), lalu (3) fallback buka app biasa sebagai upaya terakhir.
     */
    private void openOriginalMessage(JSONArray args, CallbackContext callbackContext) {
        try {
            // optString with a null default turns missing arguments into null, which skips the
            // cache lookup and the launch fallback.
            String key = args.optString(0, null);
            String appPackage = args.optString(1, null);
            String chatTitle = args.optString(2, null); // untuk pencocokan notifikasi aktif oleh service

            android.app.PendingIntent contentIntent = null;
            if (key != null && !key.isEmpty()) {
                // Takes the same lock as rememberContentIntent, because puts can come from other
                // threads.
                synchronized (rememberedIntents) {
                    contentIntent = rememberedIntents.get(key);
                }
            }

            // Fallback: cari notifikasi yang masih aktif di tray.
            if (contentIntent == null) {
                // Reached when there is no key, or when the key was never remembered or has
                // already been evicted from the 200-entry map.
                contentIntent = NotificationCatcherService.findActiveContentIntent(appPackage, chatTitle);
                if (contentIntent != null) {
                    Log.d(TAG, "Pakai contentIntent dari notifikasi aktif di tray");
                }
            }

            if (contentIntent != null) {
                try {
                    // send() fires the source app's own intent. A canceled intent is caught and
                    // falls through to launching the app.
                    contentIntent.send();
                    callbackContext.success("opened_conversation");
                    return;
                } catch (android.app.PendingIntent.CanceledException e) {
                    Log.w(TAG, "contentIntent sudah tidak valid, fallback buka app biasa", e);
                }
            }

            // Last resort: start the package's launch activity, with NEW_TASK because it belongs
            // to another app.
            if (appPackage != null && !appPackage.isEmpty()) {
                PackageManager pm = cordova.getActivity().getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage(appPackage);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    cordova.getActivity().startActivity(launchIntent);
                    callbackContext.success("opened_app");
                    return;
                }
            }

            // Reached when no intent worked and the package is missing or has no launch intent.
            callbackContext.error("Tidak bisa membuka aplikasi sumber");
        } catch (Exception e) {
            callbackContext.error("Gagal membuka pesan asli: " + e.getMessage());
        }
    }

    /**
     * Ambil ikon aplikasi berdasarkan nama paket, lalu kirim balik ke WebView sebagai
     * data URI base64 ("data:image/png;base64,..."). Ikon bisa berbentuk adaptif/vektor,
     * jadi dirender ke bitmap (lebar maks. 144 px) agar selalu berupa PNG.
     */
    private void getAppIcon(JSONArray args, CallbackContext callbackContext) {
        try {
            // A missing argument or an unknown package throws, and the exception is reported
            // through the catch below.
            String appPackage = args.getString(0);
            Context appContext = cordova.getActivity().getApplicationContext();
            android.graphics.drawable.Drawable icon = appContext.getPackageManager().getApplicationIcon(appPackage);

            // Drawables with no intrinsic size report a value of 0 or less, so 96 px is used for
            // that dimension.
            int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 96;
            int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 96;
            final int max = 144;
            // Only the width is capped, and the height is scaled with integer math. For example,
            // 192x192 becomes 144x144 and 288x144 becomes 144x72. A tall icon's height is not
            // limited.
            if (width > max) { height = height * max / width; width = max; }

            // ARGB_8888 keeps the icon's transparency in the PNG.
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
            icon.setBounds(0, 0, width, height);
            icon.draw(canvas);

            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, baos);
            // NO_WRAP keeps the base64 output free of line breaks, so the data URI stays a single
            // string.
            String dataUri = "data:image/png;base64," + android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP);

            callbackContext.success(dataUri);
        } catch (Exception e) {
            callbackContext.error("Gagal mengambil ikon: " + e.getMessage());
        }
    }

    /**
     * Daftar semua nada yang ada di HP (notifikasi/dering/alarm), masing-masing dengan label
     * berawalan jenisnya dan URI-nya.
     */
    private void listRingtones(CallbackContext callbackContext) {
        try {
            Context appContext = cordova.getActivity().getApplicationContext();
            JSONArray result = new JSONArray();

            // One pass per type, each with a fresh RingtoneManager. The label prefix comes from
            // typeLabels at the same index, for example "[Alarm] " followed by the title.
            int[] types = { RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM };
            String[] typeLabels = { "Notifikasi", "Dering", "Alarm" };

            for (int i = 0; i < types.length; i++) {
                RingtoneManager manager = new RingtoneManager(appContext);
                manager.setType(types[i]);
                Cursor cursor = manager.getCursor();
                while (cursor != null && cursor.moveToNext()) {
                    String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    // getRingtoneUri is indexed by cursor position. Rows without a URI are skipped
                    // rather than failing the whole list.
                    Uri ringtoneUri = manager.getRingtoneUri(cursor.getPosition());
                    if (ringtoneUri == null) continue;

                    JSONObject entry = new JSONObject();
                    entry.put("label", "[" + typeLabels[i] + "] " + title);
                    entry.put("value", ringtoneUri.toString());
                    result.put(entry);
                }
            }

            callbackContext.success(result);
        } catch (Exception e) {
            callbackContext.error("Gagal mengambil daftar nada: " + e.getMessage());
        }
    }

    /**
     * Buka pemilih berkas Android (sistem) untuk memilih file audio, lalu kirim balik label
     * + URI-nya ke WebView agar bisa dipakai jadi nada notifikasi khusus. Berkas tidak
     * disalin/di-encode — hanya direferensikan sebagai content:// URI.
     */
    private void pickCustomSound(CallbackContext callbackContext) {
        try {
            // Stored before launching. A second pick before the first returns replaces it, and
            // only the latest callback is answered.
            pickSoundCallback = callbackContext;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("audio/*");
            // Requests persistable read access so that takePersistableUriPermission in
            // onActivityResult can keep the grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            cordova.startActivityForResult(this, intent, PICK_SOUND_REQUEST_CODE);
        } catch (Exception e) {
            pickSoundCallback = null;
            callbackContext.error("Gagal membuka pemilih berkas: " + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != PICK_SOUND_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        // Taken and cleared before any branch, so the callback is answered at most once. If no
        // callback is stored, the result is dropped.
        CallbackContext callback = pickSoundCallback;
        pickSoundCallback = null;
        if (callback == null) return;

        // Cancellation and an empty result both report the error "dibatalkan".
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            callback.error("dibatalkan");
            return;
        }

        try {
            Uri uri = intent.getData();
            Context appContext = cordova.getActivity().getApplicationContext();
            try {
                appContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception permEx) {
                // Izin persisten gagal diambil; tetap lanjut, URI ini bisa jadi tidak
                // berfungsi lagi setelah perangkat di-restart.
                Log.w(TAG, "Tidak bisa mempertahankan izin URI (nada mungkin tidak berfungsi setelah restart)", permEx);
            }

            // The label is the URI's last path segment, with "Nada kustom" used when the URI has
            // none.
            String label = uri.getLastPathSegment();
            if (label == null) label = "Nada kustom";

            JSONObject result = new JSONObject();
            result.put("label", label);
            result.put("value", uri.toString());
            callback.success(result);
        } catch (Exception e) {
            callback.error("Gagal memproses berkas: " + e.getMessage());
        }
    }

    private void getLastSeenTimestamp(CallbackContext callbackContext) {
        Context appContext = cordova.getActivity().getApplicationContext();
        android.content.SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 when the key was never written. It is returned as a decimal string, so JS must parse
        // it.
        long lastSeen = prefs.getLong("lastNotificationSeenAt", 0);
        callbackContext.success(String.valueOf(lastSeen));
    }

    private void checkPermission(CallbackContext callbackContext) {
        boolean enabled = isNotificationListenerEnabled();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, enabled));
    }

    /**
     * enabled_notification_listeners lists the enabled listener components in one string. If it is
     * empty or missing, no listener is enabled. Otherwise a substring match on this package name
     * decides the result.
     */
    private boolean isNotificationListenerEnabled() {
        Context appContext = cordova.getActivity().getApplicationContext();
        String pkgName = appContext.getPackageName();
        final String raw = Settings.Secure.getString(
                appContext.getContentResolver(),
                "enabled_notification_listeners"
        );
        if (TextUtils.isEmpty(raw)) {
            return false;
        }

        return raw.contains(pkgName);
    }

    private void openNotificationSettings(CallbackContext callbackContext) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // Started from the current activity, so no NEW_TASK flag is added.
            cordova.getActivity().startActivity(intent);
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error("Gagal membuka pengaturan: " + e.getMessage());
        }
    }

    private void requestPostNotificationPermission(CallbackContext callbackContext) {
        // The runtime POST_NOTIFICATIONS permission exists only from API 33. Older versions answer
        // success without any prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (cordova.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                callbackContext.success("already_granted");
            } else {
                pendingPermissionCallback = callbackContext;
                cordova.requestPermission(this, REQUEST_POST_NOTIFICATIONS, Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            callbackContext.success("not_required_below_api_33");
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with other request codes, or arriving when no callback is pending, are ignored.
        if (requestCode == REQUEST_POST_NOTIFICATIONS && pendingPermissionCallback != null) {
            // Only the first result is checked, because exactly one permission is requested.
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                pendingPermissionCallback.success("granted");
            } else {
                pendingPermissionCallback.error("denied");
            }
            pendingPermissionCallback = null;
        }
    }

    // ─── Desktop Sync ───────────────────────────────────────────────

    private void startDesktopSync(CallbackContext callbackContext) {
        try {
            Context appContext = cordova.getActivity().getApplicationContext();
            // Tandai desktop sync sebagai AKTIF di preferensi native.
            appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean("desktopSyncEnabled", true).apply();
            String ip = KeepAliveService.startDesktopSyncServerIfNeeded(appContext);
            callbackContext.success(ip);
        } catch (Exception e) {
            Log.w(TAG, "Gagal menyalakan sinkronisasi desktop", e);
            callbackContext.error("Gagal menyalakan sinkronisasi desktop: " + e.getMessage());
        }
    }

    /**
     * Runs on a Cordova pool thread. The flag is cleared before the server is stopped, mirroring
     * startDesktopSync.
     */
    private void stopDesktopSync(CallbackContext callbackContext) {
        try {
            Context appContext = cordova.getActivity().getApplicationContext();
            appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean("desktopSyncEnabled", false).apply();
            KeepAliveService.stopDesktopSyncServer();
            callbackContext.success("stopped");
        } catch (Exception e) {
            Log.w(TAG, "Gagal mematikan sinkronisasi desktop", e);
            callbackContext.error("Gagal mematikan sinkronisasi desktop: " + e.getMessage());
        }
    }

    /**
     * Runs on a Cordova pool thread and returns the status object built by KeepAliveService
     * unchanged.
     */
    private void getDesktopSyncStatus(CallbackContext callbackContext) {
        try {
            Context appContext = cordova.getActivity().getApplicationContext();
            JSONObject status = KeepAliveService.getDesktopSyncStatus(appContext);
            callbackContext.success(status);
        } catch (Exception e) {
            callbackContext.error("Gagal ambil status sinkronisasi desktop: " + e.getMessage());
        }
    }

    /**
     * Runs on a Cordova pool thread. The callback receives the new code returned by
     * KeepAliveService.regeneratePairingCode.
     */
    private void regeneratePairingCodeAction(CallbackContext callbackContext) {
        try {
            Context appContext = cordova.getActivity().getApplicationContext();
            String newCode = KeepAliveService.regeneratePairingCode(appContext);
            callbackContext.success(newCode);
        } catch (Exception e) {
            callbackContext.error("Gagal regenerasi kode pairing: " + e.getMessage());
        }
    }

    /**
     * App JS mendorong data terbaru ke server lokal sinkronisasi desktop lewat KeepAliveService.
     */
    private void pushToDesktopSync(JSONArray args, CallbackContext callbackContext) {
        // A missing or non-object first argument is only logged. JS receives "ok" whether or not a
        // snapshot was broadcast.
        try {
            JSONObject snapshot = args.getJSONObject(0);
            Log.d(TAG, "pushToDesktopSync: dipanggil dari JS");
            KeepAliveService.broadcastToDesktopSync(snapshot);
        } catch (JSONException e) {
            // Argumen tidak valid: cukup dicatat, callback tetap sukses.
            Log.w(TAG, "pushToDesktopSync: payload tidak valid, dilewati");
        }
        callbackContext.success("ok");
    }
}
