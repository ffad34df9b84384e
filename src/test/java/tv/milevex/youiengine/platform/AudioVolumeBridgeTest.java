/*
 * Exercises the static CYIAudioVolumeBridge methods on the music stream through Robolectric's
 * shadow AudioManager. It also exercises the bridge's volume-change receiver through broadcasts
 * sent on the test application. Each test starts from a cleared engine log and ends by stopping
 * observation, so a receiver left registered cannot carry over into the next test.
 */
package tv.milevex.youiengine.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class AudioVolumeBridgeTest {
    private static final String ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private static final String EVENT = "CYIAudioVolumeBridge.nativeVolumeChangedEvent";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Engine.reset();
    }

    @After
    public void tearDown() {
        CYIAudioVolumeBridge.stopObservingVolumeChanges(app);
    }

    /**
     * Broadcasts a volume change for STREAM_MUSIC. A null value leaves out both the value and
     * previous-value extras. The looper is then idled so the receiver runs before the caller
     * asserts.
     */
    private void volumeChanged(Integer value, Integer previous) {
        Intent intent = new Intent(ACTION).putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC);
        if (value != null) {
            intent.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", (int) value)
                    .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", (int) previous);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adjustGetAndMuteTheMusicStream() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(15);
        // With a 15-step range, 0.5 gives 7.5, which lands on step 7; getVolume then reports 7/15.
        CYIAudioVolumeBridge.adjustVolume(0.5f, app);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(7f / 15f, CYIAudioVolumeBridge.getVolume(app), 1e-6);
        CYIAudioVolumeBridge.setMute(true, app);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        CYIAudioVolumeBridge.setMute(false, app);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void onlyChangedVolumesReachEngineThroughOneReceiver() {
        // Starting twice still leaves exactly one receiver registered for the action.
        CYIAudioVolumeBridge.startObservingVolumeChanges(app);
        CYIAudioVolumeBridge.startObservingVolumeChanges(app);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ACTION)).size());
        // Only the change from 7 to 9 is forwarded. An unchanged value (9 from 9) and a broadcast
        // without the volume extras send nothing.
        volumeChanged(9, 7);
        volumeChanged(9, 9);
        volumeChanged(null, null);
        assertEquals(List.of(EVENT + "(9)"), Engine.calls(EVENT));

        // After stopping, broadcasts are ignored and no receiver is left for the action.
        CYIAudioVolumeBridge.stopObservingVolumeChanges(app);
        volumeChanged(3, 9);
        assertEquals(1, Engine.calls(EVENT).size());
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(ACTION)).size());
    }
}
