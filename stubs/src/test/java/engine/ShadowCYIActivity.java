// Engine stand-in: answers CYIActivity's native methods as the engine would (see Engine).
package engine;

import android.content.res.AssetManager;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import tv.milevex.youiengine.CYIActivity;

/**
 * Under Robolectric these replace the activity's native calls, so no engine runs and each call is
 * logged to Engine.calls. Answers come from Engine's fields: nativeOnCreate and
 * nativeSurfaceCreated give true after Engine.reset(), nativeOnBackPressed gives false,
 * nativeOnSaveInstanceState gives Engine.savedState, and nativeOnCreate keeps the state it was
 * handed in Engine.restoredState.
 */
@Implements(CYIActivity.class)
public class ShadowCYIActivity extends ShadowActivity {
    @Implementation
    protected boolean nativeOnCreate(String internalDataPath, String externalDataPath, int sdkVersion, String appVersion, AssetManager assetManager, byte[] nativeSavedState) {
        Engine.log("CYIActivity.nativeOnCreate", internalDataPath, externalDataPath, sdkVersion, appVersion, assetManager, nativeSavedState);
        Engine.restoredState = nativeSavedState;
        return Engine.onCreateResult;
    }

    @Implementation
    protected static void nativeCopyAssets(String internalDataPath, String externalDataPath, AssetManager assetManager, String versionName) {
        Engine.log("CYIActivity.nativeCopyAssets", internalDataPath, externalDataPath, assetManager, versionName);
    }

    @Implementation
    protected void nativeOnDreamStarted() {
        Engine.log("CYIActivity.nativeOnDreamStarted");
    }

    @Implementation
    protected void nativeOnDreamStopped() {
        Engine.log("CYIActivity.nativeOnDreamStopped");
    }

    @Implementation
    protected void nativeOnStart() {
        Engine.log("CYIActivity.nativeOnStart");
    }

    @Implementation
    protected void nativeOnResume() {
        Engine.log("CYIActivity.nativeOnResume");
    }

    @Implementation
    protected void nativeOnPause() {
        Engine.log("CYIActivity.nativeOnPause");
    }

    @Implementation
    protected void nativeOnStop() {
        Engine.log("CYIActivity.nativeOnStop");
    }

    @Implementation
    protected void nativeOnDestroy() {
        Engine.log("CYIActivity.nativeOnDestroy");
    }

    @Implementation
    protected void nativeOnLowMemory(int level) {
        Engine.log("CYIActivity.nativeOnLowMemory", level);
    }

    @Implementation
    protected byte[] nativeOnSaveInstanceState() {
        Engine.log("CYIActivity.nativeOnSaveInstanceState");
        return Engine.savedState;
    }

    @Implementation
    protected boolean nativeOnBackPressed() {
        Engine.log("CYIActivity.nativeOnBackPressed");
        return Engine.backPressedHandled;
    }

    @Implementation
    protected void nativeSurfaceRedrawNeeded(Surface surface) {
        Engine.log("CYIActivity.nativeSurfaceRedrawNeeded", surface);
    }

    @Implementation
    protected void nativeSurfaceChanged(Surface surface, int format, int width, int height, float xDPI, float yDPI) {
        Engine.log("CYIActivity.nativeSurfaceChanged", surface, format, width, height, xDPI, yDPI);
    }

    @Implementation
    protected boolean nativeSurfaceCreated(Surface surface, float xDPI, float yDPI) {
        Engine.log("CYIActivity.nativeSurfaceCreated", surface, xDPI, yDPI);
        return Engine.surfaceCreatedResult;
    }

    @Implementation
    protected void nativeSurfaceDestroyed() {
        Engine.log("CYIActivity.nativeSurfaceDestroyed");
    }

    @Implementation
    protected void nativeUpdate(boolean forceRender) {
        Engine.log("CYIActivity.nativeUpdate", forceRender);
    }

    @Implementation
    protected void nativeOnWindowFocusChanged(boolean hasFocus) {
        Engine.log("CYIActivity.nativeOnWindowFocusChanged", hasFocus);
    }

    @Implementation
    protected void nativeOnOrientationChanged(boolean isPortrait) {
        Engine.log("CYIActivity.nativeOnOrientationChanged", isPortrait);
    }
}
