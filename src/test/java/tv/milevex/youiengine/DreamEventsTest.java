package tv.milevex.youiengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import engine.Engine;
import engine.Launcher;

/** Dream broadcasts reach the engine while the activity is resumed. */
@RunWith(RobolectricTestRunner.class)
public class DreamEventsTest {
    @Before
    public void setUp() {
        Engine.reset();
    }

    private static void dream(Activity activity) {
        activity.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        activity.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STOPPED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dreamStartAndStopReachTheEngineUntilPause() throws Exception {
        ActivityController<? extends Activity> controller = Launcher.launch();
        Launcher.giveSurface((CYIActivity) controller.get(), 1920, 1080);
        dream(controller.get());
        assertEquals(List.of("CYIActivity.nativeOnDreamStarted()", "CYIActivity.nativeOnDreamStopped()"),
                Engine.calls("CYIActivity.nativeOnDream"));

        controller.pause();
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(w.broadcastReceiver instanceof CYIDreamBroadcastReceiver);
        }
        dream(controller.get());
        assertEquals(2, Engine.calls("CYIActivity.nativeOnDream").size());
        controller.stop().destroy();
    }
}
