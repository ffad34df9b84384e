// Engine stand-in: answers CYISurfaceView's native methods as the engine would (see Engine).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import tv.milevex.youiengine.CYISurfaceView;

/**
 * Key and touch events are only logged; no engine code receives them.
 */
@Implements(CYISurfaceView.class)
public class ShadowCYISurfaceView extends ShadowSurfaceView {
    @Implementation
    protected void nativeOnKeyEvent(int keyCode, int keyValue, int type, boolean shift_key, boolean alt_key, boolean ctrl_key, boolean meta_key) {
        Engine.log("CYISurfaceView.nativeOnKeyEvent", keyCode, keyValue, type, shift_key, alt_key, ctrl_key, meta_key);
    }

    @Implementation
    protected void nativeOnTouchEvent(float x, float y, int pointerId, int action) {
        Engine.log("CYISurfaceView.nativeOnTouchEvent", x, y, pointerId, action);
    }
}
