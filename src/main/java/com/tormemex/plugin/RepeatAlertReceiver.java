/*
 * Reminds about unread priority notifications through an inexact, repeating alarm.
 * NotificationCatcherService adds keys to pendingPriorityKeys and calls scheduleAlarm. Each
 * onReceive reads the keys, re-posts one reminder under a fixed id and schedules itself again. The
 * cycle runs until the list is empty or unreadable. clearAllPendingPriority empties the list and
 * cancels both the alarm and the reminder.
 */
package com.tormemex.plugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alarm pengingat untuk notifikasi prioritas yang belum dibaca: selama pendingPriorityKeys
 * masih berisi, setiap alarm memasang ulang satu notifikasi pengingat lalu menjadwalkan alarm
 * berikutnya.
 */
public class RepeatAlertReceiver extends BroadcastReceiver {
    private static final String TAG = "RepeatAlertReceiver";
    /**
     * 60 * 1000 = 60000 ms between reminders.
     */
    private static final long REPEAT_INTERVAL_MS = 60 * 1000;
    static final int REPEAT_NOTIFICATION_ID = 7301;
    private static final String REPEAT_CHANNEL_ID = "tormemex_priority_repeat";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(TormeMexPlugin.PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray pending;
        JSONObject notifSettings;
        try {
            pending = new JSONArray(prefs.getString("pendingPriorityKeys", "[]"));
            notifSettings = new JSONObject(prefs.getString("notifSettings", "{}"));
        } catch (JSONException e) {
            // Returning here schedules no further alarm, so reminders stop until a new priority
            // notification calls scheduleAlarm again.
            Log.w(TAG, "Data pengingat prioritas rusak, pengingat dilewati", e);
            return;
        }
        if (pending.length() == 0) {
            // An empty list ends the loop: the reminder is removed and no further alarm is set.
            cancelRepeatNotification(context);
            return;
        }

        // Same defaults as previewNotification.
        ChannelHelper.ensureChannel(context, REPEAT_CHANNEL_ID,
                notifSettings.optInt("vibrateCount", 1),
                notifSettings.optInt("vibrateDuration", 150),
                notifSettings.optString("sound", "default"),
                true, true);

        // The channel above is set up again on every alarm, always with high importance and DND
        // bypass, before this notification uses it. Example: three pending keys give the text "3
        // pesan prioritas menunggu".
        Notification.Builder builder = new Notification.Builder(context, REPEAT_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("Pesan prioritas belum dibaca")
                .setContentText(pending.length() + " pesan prioritas menunggu")
                .setCategory(Notification.CATEGORY_REMINDER)
                .setAutoCancel(true);
        // If the app has no launch intent, the reminder is posted without a tap action.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id replaces the previous reminder, so reminders do not stack up each minute.
        manager.notify(REPEAT_NOTIFICATION_ID, builder.build());
        // Rescheduling after every post is what keeps the reminder loop running.
        scheduleAlarm(context);
    }

    /** Jadwalkan alarm pengingat berikutnya (tidak presisi, sekitar satu menit lagi). */
    static void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device, so wall-clock
        // changes do not move the alarm; set() lets the system deliver it late.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + REPEAT_INTERVAL_MS, alarmIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
    }

    public static void cancelRepeatNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(REPEAT_NOTIFICATION_ID);
    }

    /** Kosongkan semua key prioritas yang tertunda, lalu matikan alarm dan notifikasi pengingat. */
    public static void clearAllPendingPriority(Context context) {
        // The list is emptied first, so an alarm that still fires sees no keys and cancels the
        // reminder itself.
        context.getSharedPreferences(TormeMexPlugin.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("pendingPriorityKeys", "[]").apply();
        cancelAlarm(context);
        cancelRepeatNotification(context);
    }

    private static PendingIntent alarmIntent(Context context) {
        // The same request code, intent and flags each time, so cancelAlarm matches the alarm
        // that scheduleAlarm set.
        Intent intent = new Intent(context, RepeatAlertReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
