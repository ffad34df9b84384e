// Engine stand-in: answers ExpandedControlsActivity's native methods as the engine would (see Engine).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import tv.milevex.chromecast.ExpandedControlsActivity;

@Implements(ExpandedControlsActivity.class)
public class ShadowExpandedControlsActivity extends ShadowActivity {
    @Implementation
    protected void nativeShowExpandedControls() {
        Engine.log("ExpandedControlsActivity.nativeShowExpandedControls");
    }
}
