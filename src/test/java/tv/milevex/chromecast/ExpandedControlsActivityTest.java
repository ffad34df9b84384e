package tv.milevex.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import engine.Engine;

public class ExpandedControlsActivityTest extends CastRun {
    @Test
    public void startingShowsTheEngineControlsAndFinishes() {
        ExpandedControlsActivity controls = Robolectric.buildActivity(ExpandedControlsActivity.class).setup().get();

        assertEquals(List.of("ExpandedControlsActivity.nativeShowExpandedControls()"), Engine.calls);
        assertTrue(controls.isFinishing());
    }
}
