/*
 * Receives notifications posted by other apps, drops blacklisted ones, flags priority ones and
 * forwards a JSON event to the plugin. The filter lists and pendingPriorityKeys are JSON strings
 * in the plugin's shared preferences, re-read on each notification, so a change applies to the
 * next one. A priority notification adds its key to pendingPriorityKeys and arms
 * RepeatAlertReceiver, which keeps reminding until those keys are cleared. The connected instance
 * sits in a static field so findActiveContentIntent can search the notifications still shown.
 */
package com.tormemex.plugin;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menangkap notifikasi aplikasi lain, menyaringnya dengan pengaturan dari syncSettings dan
 * meneruskannya ke JS lewat TormeMexPlugin.sendEvent.
 */
public class NotificationCatcherService extends NotificationListenerService {
    private static final String TAG = "NotificationCatcher";

    // The connected instance, used by findActiveContentIntent; null while not connected.
    private static volatile NotificationCatcherService activeInstance = null;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        activeInstance = this;
        TormeMexPlugin.setListenerConnected(true);
        Log.d(TAG, "Listener notifikasi tersambung");
    }

    @Override
    public void onListenerDisconnected() {
        // Cleared before the super call, so findActiveContentIntent stops using an instance that
        // is disconnecting.
        activeInstance = null;
        TormeMexPlugin.setListenerConnected(false);
        Log.d(TAG, "Listener notifikasi terputus");
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String appPackage = sbn.getPackageName();
        // Notifications from this app itself, such as the keep-alive and the priority reminder,
        // never reach JS or the priority logic.
        if (getPackageName().equals(appPackage)) return;

        SharedPreferences prefs = getSharedPreferences(TormeMexPlugin.PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Written before the blacklist check, so every foreign notification updates this
        // timestamp, including blacklisted ones.
        prefs.edit().putLong("lastNotificationSeenAt", now).apply();

        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        String title = charSequenceOf(extras, Notification.EXTRA_TITLE);
        String text = charSequenceOf(extras, Notification.EXTRA_TEXT);

        // Both the package name and the title are checked, so a blacklist entry can name a whole
        // app or a single chat title; matching is whole-string and case-insensitive.
        if (equalsAny(readList(prefs, "blacklist"), appPackage, title)) {
            Log.d(TAG, "Notifikasi dari daftar hitam dilewati");
            return;
        }
        // Only notifications that pass the blacklist have their contentIntent remembered.
        TormeMexPlugin.rememberContentIntent(sbn.getKey(), notification.contentIntent);

        // Example: with priorityKeywords ["urgent"] and the title "URGENT call", both sides are
        // lowercased and "urgent call" contains "urgent", so priority is true. The lists are
        // checked in this order, and checking stops at the first hit.
        boolean priority = equalsAny(readList(prefs, "priorityList"), appPackage, title)
                || containsAny(readList(prefs, "priorityKeywords"), title, text)
                || containsAny(readList(prefs, "mentionKeywords"), title, text);

        try {
            JSONObject event = new JSONObject();
            event.put("id", sbn.getId());
            event.put("nativeKey", sbn.getKey());
            event.put("appPackage", appPackage);
            event.put("title", title);
            event.put("text", text);
            event.put("postTime", sbn.getPostTime());
            event.put("priority", priority);
            // Only a Bitmap picture is sent, compressed as a JPEG at quality 80 inside a data URL;
            // any other value is left out.
            Object picture = extras.get(Notification.EXTRA_PICTURE);
            if (picture instanceof Bitmap) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ((Bitmap) picture).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                event.put("imageData", "data:image/jpeg;base64,"
                        + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            }
            if (priority) {
                // If pendingPriorityKeys cannot be parsed, this throws JSONException. The catch
                // then skips both the alarm and sendEvent, so the event is not delivered.
                addPendingPriorityKey(prefs, sbn.getKey(), now);
                // Every priority notification re-arms the alarm with the same PendingIntent, which
                // replaces the earlier alarm, so the first reminder comes about a minute after the
                // latest priority notification.
                RepeatAlertReceiver.scheduleAlarm(this);
            }
            TormeMexPlugin.sendEvent(event);
        } catch (JSONException e) {
            Log.w(TAG, "Gagal menyusun event notifikasi", e);
        }
    }

    /**
     * contentIntent dari notifikasi aktif milik appPackage yang judulnya sama dengan chatTitle
     * (judul kosong: notifikasi mana pun dari paket itu); null bila tidak ada atau listener belum
     * tersambung.
     */
    public static PendingIntent findActiveContentIntent(String appPackage, String chatTitle) {
        // The field is read once into a local, because the volatile field can be cleared by
        // another thread during the loop.
        NotificationCatcherService service = activeInstance;
        if (service == null || appPackage == null) return null;
        StatusBarNotification[] active;
        // Any failure of this system call yields null, the same result as finding no match.
        try {
            active = service.getActiveNotifications();
        } catch (Exception e) {
            Log.w(TAG, "Tidak bisa membaca notifikasi aktif", e);
            return null;
        }
        if (active == null) return null;
        // Returns the first match in the order the system lists notifications. A matching
        // notification without a contentIntent is skipped and the search goes on.
        for (StatusBarNotification sbn : active) {
            if (!appPackage.equals(sbn.getPackageName())) continue;
            Notification notification = sbn.getNotification();
            boolean titleMatches = chatTitle == null || chatTitle.isEmpty()
                    || chatTitle.equals(charSequenceOf(notification.extras, Notification.EXTRA_TITLE));
            if (titleMatches && notification.contentIntent != null) return notification.contentIntent;
        }
        return null;
    }

    private static void addPendingPriorityKey(SharedPreferences prefs, String key, long now) throws JSONException {
        // Entries may be plain strings (old form) or {k,t} objects, as clearPendingPriorityKeys
        // reads them; a key already pending is not added twice.
        JSONArray pending = new JSONArray(prefs.getString("pendingPriorityKeys", "[]"));
        for (int i = 0; i < pending.length(); i++) {
            JSONObject entry = pending.optJSONObject(i);
            // Example: with pending ["a", {"k":"b","t":5}], adding "b" returns here at index 1 and
            // nothing is written.
            String k = entry != null ? entry.optString("k", "") : pending.optString(i, "");
            if (key.equals(k)) return;
        }
        // t is the wall-clock time, in milliseconds, at which onNotificationPosted saw the
        // notification.
        JSONObject entry = new JSONObject();
        entry.put("k", key);
        entry.put("t", now);
        pending.put(entry);
        prefs.edit().putString("pendingPriorityKeys", pending.toString()).apply();
    }

    private static String charSequenceOf(Bundle extras, String name) {
        CharSequence value = extras != null ? extras.getCharSequence(name) : null;
        // Missing extras or a missing key give "" rather than null; equalsAny and containsAny rely
        // on this when they call methods on each value.
        return value != null ? value.toString() : "";
    }

    private static JSONArray readList(SharedPreferences prefs, String name) {
        try {
            // A missing or unparseable list reads as empty, so that filter matches nothing instead
            // of failing the notification.
            return new JSONArray(prefs.getString(name, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** True bila salah satu entri daftar sama persis (abaikan huruf besar/kecil) dengan salah satu nilai. */
    private static boolean equalsAny(JSONArray list, String... values) {
        for (int i = 0; i < list.length(); i++) {
            String entry = list.optString(i, "");
            // Blank entries are skipped, so they can never match an empty title or package.
            if (entry.isEmpty()) continue;
            for (String value : values) {
                if (entry.equalsIgnoreCase(value)) return true;
            }
        }
        return false;
    }

    /** True bila salah satu nilai memuat salah satu kata kunci (abaikan huruf besar/kecil). */
    private static boolean containsAny(JSONArray keywords, String... values) {
        for (int i = 0; i < keywords.length(); i++) {
            // Lowercasing with Locale.ROOT keeps matching the same whatever the device language.
            String keyword = keywords.optString(i, "").toLowerCase(Locale.ROOT);
            if (keyword.isEmpty()) continue;
            for (String value : values) {
                if (value.toLowerCase(Locale.ROOT).contains(keyword)) return true;
            }
        }
        return false;
    }
}
