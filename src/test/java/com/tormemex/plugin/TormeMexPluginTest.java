/*
 * Tests the TormeMexPlugin commands that need no listener service, calling each through a
 * CordovaHost and checking what it stores, which screen or request it starts and the text of its
 * result. Commands answered later, pickCustomSound and requestPostNotificationPermission, are
 * started with exec and completed by feeding an activity or permission result back through
 * host.cordova, then read from that callback's results. listRingtones reads from
 * FakeMediaProvider, registered under the media authority, which answers with three fixed tones
 * chosen by the selection text.
 */
package com.tormemex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TormeMexPluginTest {
    private final CordovaHost host = new CordovaHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void syncSettingsStoresListsAndDefaultsForMissingFields() throws Exception {
        PluginResult result = host.call("syncSettings",
                "[{\"priorityKeywords\":[\"urgent\"],\"blacklist\":[\"spam.app\"],\"notifSettings\":{\"sound\":\"none\"}}]");
        // The settings object is the first element of the argument array.
        assertEquals("synced", result.getStrMessage());
        SharedPreferences prefs = app.getSharedPreferences(TormeMexPlugin.PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals("[\"urgent\"]", prefs.getString("priorityKeywords", null));
        assertEquals("[\"spam.app\"]", prefs.getString("blacklist", null));
        assertEquals("none", new JSONObject(prefs.getString("notifSettings", null)).getString("sound"));
        // List fields left out of the object are stored as empty JSON arrays.
        assertEquals("[]", prefs.getString("keywords", null));
        assertEquals("[]", prefs.getString("mentionKeywords", null));
        assertEquals("[]", prefs.getString("priorityList", null));

        // A second sync replaces every field, so lists sent earlier go back to [] and
        // notifSettings to {}.
        host.call("syncSettings", "[{}]");
        assertEquals("[]", prefs.getString("priorityKeywords", null));
        assertEquals("{}", prefs.getString("notifSettings", null));
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() {
        assertEquals("screen_on_enabled", host.call("keepScreenOn", "[true]").getStrMessage());
        // The flag is set on the host activity's window and cleared again with false.
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("screen_on_disabled", host.call("keepScreenOn", "[false]").getStrMessage());
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void checkDndAccessReportsThePolicyAccess() {
        // The boolean answer comes back as the text false or true.
        assertEquals("false", host.call("checkDndAccess", "[]").getMessage());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        assertEquals("true", host.call("checkDndAccess", "[]").getMessage());
    }

    @Test
    public void settingsActionsOpenTheirScreens() {
        ShadowActivity activity = shadowOf(host.activity);
        // Each settings action starts its system screen from the host activity.
        assertEquals("opened_settings", host.call("requestDndAccess", "[]").getStrMessage());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, activity.getNextStartedActivity().getAction());
        assertTrue(CordovaHost.isOk(host.call("openNotificationSettings", "[]")));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, activity.getNextStartedActivity().getAction());
    }

    @Test
    public void getAppIconGivesAPngDataUriOrTheError() {
        Bitmap icon = Bitmap.createBitmap(192, 96, Bitmap.Config.ARGB_8888);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.chat", new BitmapDrawable(app.getResources(), icon));

        String uri = host.call("getAppIcon", "[\"com.example.chat\"]").getStrMessage();
        // The URI is included as the assertion message so a failure shows what came back.
        assertTrue(uri, uri.startsWith("data:image/png;base64,"));
        byte[] png = Base64.decode(uri.substring("data:image/png;base64,".length()), Base64.DEFAULT);
        // Bytes 1 to 3 of the PNG signature spell PNG.
        assertEquals("PNG", new String(png, 1, 3));
        // IHDR: a wide icon is scaled down to 144 px, keeping its aspect ratio.
        assertEquals(144, java.nio.ByteBuffer.wrap(png).getInt(16));
        assertEquals(72, java.nio.ByteBuffer.wrap(png).getInt(20));

        PluginResult missing = host.call("getAppIcon", "[\"com.example.absent\"]");
        assertFalse(CordovaHost.isOk(missing));
        // A package with no icon gives an error whose text starts with the fixed prefix.
        assertTrue(missing.getStrMessage().startsWith("Gagal mengambil ikon: "));
    }

    @Test
    public void listRingtonesLabelsEachToneWithItsType() throws Exception {
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        JSONArray tones = new JSONArray(host.call("listRingtones", "[]").getMessage());
        // One tone of each kind comes back, in the order notification, ringtone, alarm, each
        // labelled with its type.
        assertEquals(3, tones.length());
        assertEquals("[Notifikasi] Ding", tones.getJSONObject(0).getString("label"));
        // The value is the internal media content URI ending in the tone's _id.
        assertEquals("content://media/internal/audio/media/1", tones.getJSONObject(0).getString("value"));
        assertEquals("[Dering] Ring", tones.getJSONObject(1).getString("label"));
        assertEquals("[Alarm] Wake", tones.getJSONObject(2).getString("label"));
        assertEquals("content://media/internal/audio/media/3", tones.getJSONObject(2).getString("value"));
    }

    @Test
    public void pickCustomSoundAnswersThePickOrTheCancel() throws Exception {
        String picked = host.exec("pickCustomSound", "[]");
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        // The picker opens documents of any audio type.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("audio/*", request.intent.getType());
        Uri tone = Uri.parse("content://com.example.docs/document/tone.mp3");
        host.cordova.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().setData(tone));
        JSONObject result = new JSONObject(host.results(picked).get(0).getMessage());
        // The label is the last path segment of the picked URI, and the value is the URI itself.
        assertEquals("tone.mp3", result.getString("label"));
        assertEquals(tone.toString(), result.getString("value"));

        String cancelled = host.exec("pickCustomSound", "[]");
        request = shadowOf(host.activity).getNextStartedActivityForResult();
        // A cancel comes with no data intent and answers with an error.
        host.cordova.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        PluginResult error = host.results(cancelled).get(0);
        assertFalse(CordovaHost.isOk(error));
        assertEquals("dibatalkan", error.getStrMessage());
    }

    @Test
    public void checkPermissionReadsTheEnabledListeners() {
        assertEquals("false", host.call("checkPermission", "[]").getMessage());
        // The listener counts as enabled once its component name appears in this secure setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.tormemex.plugin/com.tormemex.plugin.NotificationCatcherService");
        assertEquals("true", host.call("checkPermission", "[]").getMessage());
    }

    @Test
    public void requestPostNotificationPermissionAsksAndAnswers() throws Exception {
        String granted = host.exec("requestPostNotificationPermission", "[]");
        // The plugin asks for POST_NOTIFICATIONS through the host activity; its request code
        // routes the answer back to the right callback.
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("granted", host.results(granted).get(0).getStrMessage());

        String denied = host.exec("requestPostNotificationPermission", "[]");
        request = shadowOf(host.activity).getLastRequestedPermission();
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        PluginResult error = host.results(denied).get(0);
        assertFalse(CordovaHost.isOk(error));
        assertEquals("denied", error.getStrMessage());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is held, the command answers at once without asking.
        assertEquals("already_granted", host.call("requestPostNotificationPermission", "[]").getStrMessage());
    }

    /** The system's media provider, holding one notification tone, one ringtone and one alarm. */
    public static class FakeMediaProvider extends ContentProvider {
        /**
         * Each row is its _id, its title and the column that the selection must name to pick it.
         */
        private static final Object[][] TONES = {
            { 1L, "Ding", "is_notification" }, { 2L, "Ring", "is_ringtone" }, { 3L, "Wake", "is_alarm" },
        };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the internal volume has tones; other URIs get an empty cursor with the asked
            // columns.
            if (!uri.toString().startsWith("content://media/internal/")) return cursor;
            for (Object[] tone : TONES) {
                // A query with no selection returns no rows.
                if (selection == null || !selection.contains((String) tone[2])) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // _id gets the id and any column starting with title gets the title; every
                    // other column gets the query URI.
                    row[i] = "_id".equals(column) ? tone[0]
                            : column.startsWith("title") ? tone[1]
                            : uri.toString();
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
