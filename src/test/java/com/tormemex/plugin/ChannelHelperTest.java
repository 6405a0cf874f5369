/*
 * Drives ChannelHelper through the plugin's ensureChannel and previewNotification actions via
 * CordovaHost, then inspects Robolectric's shadow notification manager, media player and vibrator.
 * setUp registers the test tone with ShadowMediaPlayer and collects each player that a ringtone
 * creates, so a test can read the latest player's state. The preview tests expect these rules: at
 * full notification volume the tone plays without vibration, while a silent tone or half volume
 * vibrates. In silent mode the tone is expected to play on the alarm stream.
 */
package com.tormemex.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ChannelHelperTest {
    private static final String TONE = "content://media/internal/audio/media/1";

    private final CordovaHost host = new CordovaHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // MediaInfo(500, 0) gives the tone a 500 ms duration and no preparation delay; without
        // registered info the shadow player cannot play this URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(TONE)), new ShadowMediaPlayer.MediaInfo(500, 0));
        // Players are recorded as they are created, so lastPlayer returns the one made by the most
        // recent preview.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // Destroying the plugin manager keeps one test's plugin instance from outliving that test.
        host.close();
    }

    @Test
    public void ensureChannelMakesTheChannelOrFailsWithoutAnId() {
        PluginResult result = host.call("ensureChannel",
                "[{\"channelId\":\"prio\",\"vibrateCount\":3,\"vibrateDuration\":200,\"sound\":\"default\",\"highImportance\":true,\"bypassDnd\":true}]");
        assertEquals("channel_ready", result.getStrMessage());
        NotificationChannel channel = notificationManager().getNotificationChannel("prio");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
        // Three pulses of 200 ms make 3 * 2 = 6 slots: slot 0 is the zero initial delay and every
        // other slot is 200.
        assertArrayEquals(new long[] { 0, 200, 200, 200, 200, 200 }, channel.getVibrationPattern());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.getSound());
        assertTrue(channel.canBypassDnd());

        // Unset highImportance and bypassDnd are expected to fall back to default importance and
        // no DND bypass, and vibrateCount 0 yields no pattern.
        host.call("ensureChannel", "[{\"channelId\":\"quiet\",\"vibrateCount\":0,\"sound\":\"none\"}]");
        NotificationChannel quiet = notificationManager().getNotificationChannel("quiet");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, quiet.getImportance());
        assertFalse(quiet.shouldVibrate());
        assertNull(quiet.getSound());
        assertFalse(quiet.canBypassDnd());

        // Without a channelId, the action is expected to fail with the "Gagal membuat channel: "
        // prefix rather than create a channel.
        PluginResult error = host.call("ensureChannel", "[{\"vibrateCount\":1}]");
        assertFalse(CordovaHost.isOk(error));
        assertTrue(error.getStrMessage().startsWith("Gagal membuat channel: "));
    }

    @Test
    public void previewPlaysALoudSoundAndVibratesWithoutOne() {
        setVolume(AudioManager.STREAM_NOTIFICATION, 100);
        assertEquals("previewed", host.call("previewNotification", "[{\"sound\":\"" + TONE + "\",\"vibrateCount\":2,\"vibrateDuration\":300}]").getStrMessage());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
        // At full volume, the tone alone is expected, with no vibration.
        assertFalse(vibrator().isVibrating());

        host.call("previewNotification", "[{\"sound\":\"none\",\"vibrateCount\":2,\"vibrateDuration\":300}]");
        assertTrue(vibrator().isVibrating());
        // vibrateCount 2 at 300 ms gives 2 * 2 = 4 slots: {0, 300, 300, 300}.
        assertArrayEquals(new long[] { 0, 300, 300, 300 }, vibrator().getPattern());
    }

    @Test
    public void previewVibratesAtHalfVolumeAndCountsTheAlarmStreamWhenSilent() {
        setVolume(AudioManager.STREAM_NOTIFICATION, 50);
        host.call("previewNotification", "[{\"sound\":\"" + TONE + "\"}]");
        assertTrue(vibrator().isVibrating());
        // With no vibrate settings, the defaults of one 150 ms pulse give {0, 150}.
        assertArrayEquals(new long[] { 0, 150 }, vibrator().getPattern());

        // Silent mode: the notification stream is muted, the alarm stream is loud. The sound
        // plays as an alarm and nothing vibrates.
        org.robolectric.shadows.ShadowVibrator.reset();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        setVolume(AudioManager.STREAM_NOTIFICATION, 0);
        setVolume(AudioManager.STREAM_ALARM, 80);
        host.call("previewNotification", "[{\"sound\":\"" + TONE + "\"}]");
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
        assertFalse(vibrator().isVibrating());
    }

    private void setVolume(int stream, int percent) {
        // Converts a percent of the stream's maximum using integer division: with a maximum of 15,
        // 50 percent sets 15 * 50 / 100 = 7.
        audio.setStreamVolume(stream, audio.getStreamMaxVolume(stream) * percent / 100, 0);
    }

    private ShadowMediaPlayer lastPlayer() {
        // Throws IndexOutOfBoundsException when no player has been created yet.
        return players.get(players.size() - 1);
    }

    private org.robolectric.shadows.ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
