/*
 * Checks that tapping the cast media notification, once a connected session is playing, opens an
 * activity that asks the engine to show its expanded controls and then finishes itself. The test
 * plays the system's part by resolving the started intent and building whatever activity the
 * manifest names.
 */
package tv.milevex.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.google.android.gms.cast.framework.CastContext;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import engine.Engine;

public class ExpandedControlsActivityTest extends CastRun {
    @Test
    public void tappingTheMediaNotificationShowsTheEngineControlsAndFinishes() throws Exception {
        ChromecastContext cast = startCast();
        connect(cast);
        cast._Play("{'contentId':'http://127.0.0.1:8080/show.m3u8','streamType':1,'contentType':'video/mp4'}", 0);
        // Clearing the recorded calls here leaves only what the opened activity reports, so the
        // list below must hold exactly that one call.
        Engine.calls.clear();
        CastContext.getSharedInstance(activity).tapMediaNotification();

        // The system's part: it starts the activity that the started intent resolves to in the manifest.
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        ActivityInfo info = opened.resolveActivityInfo(activity.getPackageManager(), 0);
        Activity controls = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), opened).setup().get();

        assertEquals(List.of("ExpandedControlsActivity.nativeShowExpandedControls()"), Engine.calls);
        assertTrue(controls.isFinishing());
    }
}
