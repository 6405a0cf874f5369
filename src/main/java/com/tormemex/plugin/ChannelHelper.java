package com.tormemex.plugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Channel notifikasi, nada peringatan dan getar yang dipakai plugin dan receiver native.
 */
public class ChannelHelper {
    private static final String TAG = "ChannelHelper";

    /**
     * Buat (atau perbarui) channel notifikasi dengan pola getar, nada, tingkat kepentingan
     * dan izin menembus mode Jangan Ganggu (DND).
     */
    public static void ensureChannel(Context context, String channelId, int vibrateCount, int vibrateDuration,
                                     String sound, boolean highImportance, boolean bypassDnd) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        int importance = highImportance ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
        // The channel id is also used as the channel's visible name.
        NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);

        // Example: count 2 and duration 150 give {0, 150, 150, 150}, which is no delay, a pulse, a
        // pause and a pulse.
        long[] pattern = vibrationPattern(vibrateCount, vibrateDuration);
        // A null pattern also turns vibration off.
        channel.setVibrationPattern(pattern);

        // A sound that does not resolve ("none", empty) makes the channel silent.
        Uri soundUri = resolveSoundUri(sound);
        if (soundUri != null) {
            channel.setSound(soundUri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
        } else {
            channel.setSound(null, null);
        }
        channel.setBypassDnd(bypassDnd);
        manager.createNotificationChannel(channel);
        Log.d(TAG, "Channel " + channelId + " siap");
    }

    /** Null untuk nada kosong/"none", nada notifikasi bawaan untuk "default", selain itu URI-nya. */
    public static Uri resolveSoundUri(String sound) {
        // Null tells callers to skip playback and leaves the channel silent.
        if (sound == null || sound.isEmpty() || "none".equals(sound)) return null;
        if ("default".equals(sound)) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return Uri.parse(sound);
    }

    /** True bila HP dalam mode senyap/getar, atau DND menyaring notifikasi. */
    public static boolean isSilentOrDnd(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Vibrate mode also counts as silent, because only RINGER_MODE_NORMAL is excluded.
        boolean silent = audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        boolean dnd = manager != null
                && manager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL;
        return silent || dnd;
    }

    /**
     * Putar nada sekali. Saat senyap/DND nada diputar sebagai alarm agar tetap terdengar.
     */
    public static void playSoundBypassing(Context context, String sound) {
        Uri soundUri = resolveSoundUri(sound);
        if (soundUri == null) return;
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
            if (ringtone == null) {
                Log.w(TAG, "Nada tidak bisa dibuka: " + soundUri);
                return;
            }
            // Alarm usage plays on the alarm stream instead of the notification stream.
            // getEffectiveSoundVolumePercent picks its stream with the same test.
            int usage = isSilentOrDnd(context) ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION;
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            ringtone.play();
        } catch (Exception e) {
            Log.w(TAG, "Gagal memutar nada", e);
        }
    }

    /** Volume efektif (0-100): stream alarm saat senyap/DND, selain itu stream notifikasi. */
    public static int getEffectiveSoundVolumePercent(Context context, boolean silentOrDnd) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return 0;
        int stream = silentOrDnd ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION;
        int max = audio.getStreamMaxVolume(stream);
        // Prevents dividing by zero when the stream reports no volume steps.
        if (max <= 0) return 0;
        // Integer division rounds down: volume 5 of max 7 gives 71.
        return audio.getStreamVolume(stream) * 100 / max;
    }

    /** Getar sekali dengan pola yang sama seperti channel. */
    public static void vibrateNow(Context context, int vibrateCount, int vibrateDuration) {
        long[] pattern = vibrationPattern(vibrateCount, vibrateDuration);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Nothing vibrates when the count or duration is zero or negative, or when the device has
        // no vibrator.
        if (pattern == null || vibrator == null || !vibrator.hasVibrator()) return;
        // A repeat index of -1 plays the waveform once.
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
    }

    /**
     * vibrateCount pulses of vibrateDuration ms, separated by pauses of the same length, after no
     * initial delay; null when there is nothing to vibrate.
     */
    private static long[] vibrationPattern(int vibrateCount, int vibrateDuration) {
        // This also keeps the array size from going negative.
        if (vibrateCount <= 0 || vibrateDuration <= 0) return null;
        // Each pulse takes two entries: the delay or pause before it, then the pulse itself.
        long[] pattern = new long[vibrateCount * 2];
        // Starting at 1 leaves pattern[0] at 0, so the first pulse starts at once.
        for (int i = 1; i < pattern.length; i++) pattern[i] = vibrateDuration;
        return pattern;
    }
}
