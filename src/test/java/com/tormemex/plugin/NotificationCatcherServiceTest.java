/*
 * Tests NotificationCatcherService together with the plugin commands that read what it caught.
 * setUp builds and connects the service, which then receives hand-made StatusBarNotifications. The
 * plugin filters them with the settings sent through syncSettings and buffers events until
 * startListening opens a callback. It keeps pending priority keys in preferences and drives a
 * repeating alarm and reminder notification from them until the keys are cleared. Robolectric
 * shadows let the tests fire alarms, read posted notifications, add active notifications, register
 * launchable activities and read started intents.
 */
package com.tormemex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationCatcherServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CordovaHost host;
    private NotificationCatcherService service;

    @Before
    public void setUp() {
        // Events left in the plugin's static buffer by an earlier test are flushed to a host
        // that goes away at once.
        CordovaHost earlier = new CordovaHost();
        earlier.exec("startListening", "[]");
        earlier.close();
        host = new CordovaHost();
        // The listener is connected before any test posts to it.
        service = Robolectric.buildService(NotificationCatcherService.class).create().get();
        service.onListenerConnected();
    }

    @After
    public void tearDown() {
        service.onListenerDisconnected();
        host.close();
    }

    @Test
    public void caughtNotificationsArriveBufferedFirstAndBlacklistedNever() throws Exception {
        // Settings go in before posting so the filter applies to every notification below.
        host.call("syncSettings", "[{\"blacklist\":[\"spam\"]}]");
        service.onNotificationPosted(sbn("com.example.chat", 1, "Ani", "halo", null));
        // The blacklist word matches the upper-case title SPAM, so matching ignores case; this
        // event is dropped.
        service.onNotificationPosted(sbn("com.example.chat", 2, "SPAM", "promo", null));
        // A notification from the app's own package is never forwarded.
        service.onNotificationPosted(sbn(app.getPackageName(), 3, "TormeMex", "sendiri", null));

        // exec returns the callback id under which the host collects every result sent to it.
        String listening = host.exec("startListening", "[]");
        Notification withPicture = notification("Budi", "lihat foto", null);
        // A picture in the extras comes through as imageData, a base64 JPEG data URI.
        withPicture.extras.putParcelable(Notification.EXTRA_PICTURE, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        service.onNotificationPosted(sbn("com.example.chat", 4, withPicture));

        List<PluginResult> sent = host.results(listening);
        assertEquals("listening_started", sent.get(0).getStrMessage());
        // Three results: the listening_started acknowledgement, then the buffered id 1, then the
        // live id 4; ids 2 and 3 never arrive.
        assertEquals(3, sent.size());
        JSONObject first = new JSONObject(sent.get(1).getMessage());
        assertEquals(1, first.getInt("id"));
        assertEquals("com.example.chat", first.getString("appPackage"));
        assertEquals("Ani", first.getString("title"));
        assertEquals("halo", first.getString("text"));
        // False because no priority settings were synced.
        assertFalse(first.getBoolean("priority"));
        assertFalse(first.has("imageData"));
        JSONObject second = new JSONObject(sent.get(2).getMessage());
        assertEquals("Budi", second.getString("title"));
        // The nativeKey is the StatusBarNotification key, for example
        // 0|com.example.chat|4|null|10001.
        assertTrue(second.getString("nativeKey").contains("com.example.chat|4"));
        assertTrue(second.getString("imageData").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void bufferedImagesPastTheQuotaAreDropped() throws Exception {
        int megabyte = 1024 * 1024;
        // With no callback open these events wait in the buffer until startListening.
        TormeMexPlugin.sendEvent(eventWithImage(1, 4 * megabyte));
        TormeMexPlugin.sendEvent(eventWithImage(2, 3 * megabyte));
        TormeMexPlugin.sendEvent(eventWithImage(3, 2 * megabyte));

        List<PluginResult> sent = host.results(host.exec("startListening", "[]"));
        assertEquals(4, sent.size());
        assertTrue(new JSONObject(sent.get(1).getMessage()).has("imageData"));
        // Kept images add up: 4 MB fits, 4 + 3 = 7 MB passes the quota, so event 2 loses only its
        // imageData, and 4 + 2 = 6 MB fits again. The limit therefore lies from 6 MB up to under 7
        // MB of these characters.
        assertFalse(new JSONObject(sent.get(2).getMessage()).has("imageData"));
        // The event itself is still sent, just without the image.
        assertEquals(2, new JSONObject(sent.get(2).getMessage()).getInt("id"));
        assertTrue(new JSONObject(sent.get(3).getMessage()).has("imageData"));
    }

    @Test
    public void priorityNotificationsRemindUntilTheirKeysAreCleared() throws Exception {
        // priorityKeywords match text and priorityList matches the title, both ignoring case here
        // (URGENT and Bos).
        host.call("syncSettings", "[{\"priorityKeywords\":[\"urgent\"],\"priorityList\":[\"bos\"],"
                + "\"notifSettings\":{\"sound\":\"none\",\"vibrateCount\":2}}]");
        StatusBarNotification urgent = sbn("com.example.chat", 10, "Ani", "URGENT: telepon aku", null);
        StatusBarNotification boss = sbn("com.example.chat", 11, "Bos", "rapat", null);
        service.onNotificationPosted(urgent);
        // Posting the same notification twice still leaves one pending entry, since entries are
        // kept per key.
        service.onNotificationPosted(urgent);
        service.onNotificationPosted(boss);
        service.onNotificationPosted(sbn("com.example.chat", 12, "Citra", "biasa saja", null));

        // Each entry holds the key as k and the time it was caught as t, in the order posted;
        // Citra matches nothing and is left out.
        JSONArray pending = new JSONArray(prefs().getString("pendingPriorityKeys", "[]"));
        assertEquals(2, pending.length());
        assertEquals(urgent.getKey(), pending.getJSONObject(0).getString("k"));
        assertTrue(pending.getJSONObject(0).getLong("t") > 0);
        assertEquals(boss.getKey(), pending.getJSONObject(1).getString("k"));

        fireAlarm();
        // The reminder shows the pending count of 2, and the alarm is scheduled again after
        // firing.
        Notification reminder = shadowOf(notificationManager()).getNotification(RepeatAlertReceiver.REPEAT_NOTIFICATION_ID);
        assertEquals("2 pesan prioritas menunggu", reminder.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(alarms().peekNextScheduledAlarm());

        host.call("clearPendingPriorityKeys", "[[\"" + urgent.getKey() + "\"]]");
        // With one key left the alarm stays scheduled.
        assertEquals(1, new JSONArray(prefs().getString("pendingPriorityKeys", "[]")).length());
        assertNotNull(alarms().peekNextScheduledAlarm());

        // Clearing the last key answers cleared, cancels the alarm and removes the reminder.
        assertEquals("cleared", host.call("clearPendingPriorityKeys", "[[\"" + boss.getKey() + "\"]]").getStrMessage());
        assertNull(alarms().peekNextScheduledAlarm());
        assertNull(shadowOf(notificationManager()).getNotification(RepeatAlertReceiver.REPEAT_NOTIFICATION_ID));
    }

    @Test
    public void clearAllPendingPriorityStopsTheReminderAtOnce() throws Exception {
        // A mention keyword also marks a notification as priority: @ani matches @Ani and starts
        // the reminder.
        host.call("syncSettings", "[{\"mentionKeywords\":[\"@ani\"]}]");
        service.onNotificationPosted(sbn("com.example.chat", 20, "Grup", "halo @Ani", null));
        fireAlarm();
        assertNotNull(shadowOf(notificationManager()).getNotification(RepeatAlertReceiver.REPEAT_NOTIFICATION_ID));

        assertEquals("cleared-all", host.call("clearAllPendingPriority", "[]").getStrMessage());
        // Clear-all writes an empty list instead of removing the preference.
        assertEquals("[]", prefs().getString("pendingPriorityKeys", null));
        assertNull(alarms().peekNextScheduledAlarm());
        assertNull(shadowOf(notificationManager()).getNotification(RepeatAlertReceiver.REPEAT_NOTIFICATION_ID));
    }

    @Test
    public void getLastSeenTimestampGivesTheLastCaughtTime() {
        // Before anything is caught the answer is 0.
        assertEquals("0", host.call("getLastSeenTimestamp", "[]").getStrMessage());
        long before = System.currentTimeMillis();
        service.onNotificationPosted(sbn("com.example.chat", 30, "Ani", "halo", null));
        long seen = Long.parseLong(host.call("getLastSeenTimestamp", "[]").getStrMessage());
        // The time is taken while catching, so it falls between the two clock reads.
        assertTrue(seen >= before && seen <= System.currentTimeMillis());
    }

    @Test
    public void openOriginalMessageTriesRememberedThenActiveThenTheApp() {
        // The order tried is the tap intent remembered under the key, then an active notification
        // whose title matches, then the app's launcher, and otherwise an error.
        Intent chat = new Intent("com.example.OPEN_CHAT").setData(Uri.parse("chat://ani"));
        StatusBarNotification caught = sbn("com.example.chat", 40, "Ani", "halo", chat);
        service.onNotificationPosted(caught);
        // The arguments are key, package and title.
        assertEquals("opened_conversation",
                host.call("openOriginalMessage", "[\"" + caught.getKey() + "\",\"com.example.chat\",\"Ani\"]").getStrMessage());
        assertEquals(chat.getData(), shadowOf(app).getNextStartedActivity().getData());

        Intent group = new Intent("com.example.OPEN_CHAT").setData(Uri.parse("chat://grup"));
        // Only the notification titled Grup Kantor matches, so the Budi intent is never started.
        shadowOf(service).addActiveNotification(sbn("com.example.chat", 41, "Budi", "hai", new Intent("com.example.OTHER")));
        shadowOf(service).addActiveNotification(sbn("com.example.chat", 42, "Grup Kantor", "rapat", group));
        assertEquals("opened_conversation",
                host.call("openOriginalMessage", "[\"0|unknown\",\"com.example.chat\",\"Grup Kantor\"]").getStrMessage());
        assertEquals(group.getData(), shadowOf(app).getNextStartedActivity().getData());

        // Registers a launcher activity for com.example.mail, which has no notifications, so only
        // the app can be opened.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.mail");
        ResolveInfo resolved = new ResolveInfo();
        resolved.activityInfo = new ActivityInfo();
        resolved.activityInfo.packageName = "com.example.mail";
        resolved.activityInfo.name = "com.example.mail.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolved);
        assertEquals("opened_app", host.call("openOriginalMessage", "[\"\",\"com.example.mail\",\"Ani\"]").getStrMessage());

        // A package that has no launcher and no notifications ends in an error.
        PluginResult error = host.call("openOriginalMessage", "[\"\",\"com.example.absent\",\"Ani\"]");
        assertFalse(CordovaHost.isOk(error));
        assertEquals("Tidak bisa membuka aplikasi sumber", error.getStrMessage());
    }

    @Test
    public void kickListenerRebindLeavesTheListenerEnabled() {
        assertEquals("kicked", host.call("kickListenerRebind", "[]").getStrMessage());
        // Whatever the kick toggles, the component ends explicitly enabled rather than in its
        // default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, NotificationCatcherService.class)));
    }

    private void fireAlarm() {
        // Asserts that an alarm is pending before firing it, then idles the main looper so the
        // work posted by the receiver runs.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject eventWithImage(int id, int length) throws Exception {
        // A string of the given length of A characters, so its size is exact.
        char[] image = new char[length];
        java.util.Arrays.fill(image, 'A');
        return new JSONObject().put("id", id).put("imageData", new String(image));
    }

    private Notification notification(String title, String text, Intent tap) {
        Notification.Builder builder = new Notification.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(title)
                .setContentText(text);
        if (tap != null) {
            // A content intent is attached only when a tap intent is given; otherwise the
            // notification has none to open.
            builder.setContentIntent(PendingIntent.getActivity(app, 0, tap, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private StatusBarNotification sbn(String appPackage, int id, String title, String text, Intent tap) {
        return sbn(appPackage, id, notification(title, text, tap));
    }

    private StatusBarNotification sbn(String appPackage, int id, Notification notification) {
        // UID 10001 maps to user 0 and the tag is null, so the key reads 0|package|id|null|10001.
        return new StatusBarNotification(appPackage, appPackage, id, null, 10001, 0, notification,
                UserHandle.getUserHandleForUid(10001), null, System.currentTimeMillis());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(TormeMexPlugin.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
