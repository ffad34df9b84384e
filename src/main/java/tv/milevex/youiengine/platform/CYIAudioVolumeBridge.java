/*
 * Bridges the system music volume to native code. Static helpers read, set and mute STREAM_MUSIC
 * through AudioManager, converting between the stream's integer steps and a 0-to-1 fraction.
 * startObservingVolumeChanges registers one shared receiver for the volume-changed broadcast, and
 * onReceive forwards each real music-volume change to nativeVolumeChangedEvent.
 * stopObservingVolumeChanges unregisters that receiver and should get a context able to unregister
 * what the start call registered.
 */
package tv.milevex.youiengine.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class CYIAudioVolumeBridge extends BroadcastReceiver {
    /**
     * The one registered receiver; null means not observing, so a second start call does not
     * register again.
     */
    private static CYIAudioVolumeBridge instance;

    private native void nativeVolumeChangedEvent(int newVolume);

    public CYIAudioVolumeBridge() {
    }

    public static void adjustVolume(float percentage, Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The fraction is scaled to the step count and truncated by the cast: with a maximum of 15
        // and 0.5, 7.5 becomes step 7. FLAG_SHOW_UI shows the system volume panel.
        final int newVolume = (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*percentage);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
    }

    public static float getVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Current step as a fraction of the maximum, e.g. step 6 of 15 gives 0.4.
        return currentVolume / maxVolume;
    }

    public static void setMute(boolean mute, Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
    }

    public static void startObservingVolumeChanges(Context context) {
        if (instance == null) {
            instance = new CYIAudioVolumeBridge();

            IntentFilter volumeStatusIntent = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            context.registerReceiver(instance, volumeStatusIntent);
        }
    }

    public static void stopObservingVolumeChanges(Context context) {
        if (null != instance) {
            context.unregisterReceiver(instance);
            instance = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras default to -1, which the check below rejects; native code receives the
        // raw step, not the fraction getVolume returns.
        int newVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
        int oldVolume = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);

        // Only report broadcasts where the music volume actually changed.
        int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
        if (streamType == AudioManager.STREAM_MUSIC && newVolume >= 0 && newVolume != oldVolume) {
            nativeVolumeChangedEvent(newVolume);
        }
    }
}
