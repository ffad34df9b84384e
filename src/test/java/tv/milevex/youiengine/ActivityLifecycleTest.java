package tv.milevex.youiengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import engine.Engine;
import engine.Launcher;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleTest {
    @Before
    public void setUp() {
        Engine.reset();
    }

    private static ActivityController<? extends Activity> start() throws Exception {
        ActivityController<? extends Activity> controller = Launcher.launch();
        Launcher.giveSurface((CYIActivity) controller.get(), 1920, 1080);
        Launcher.runEngine(200);
        return controller;
    }

    private static List<String> lifecycle() {
        List<String> names = new ArrayList<>();
        for (String call : Engine.calls("CYIActivity.")) {
            String name = call.substring("CYIActivity.".length(), call.indexOf('('));
            if (!name.equals("nativeCopyAssets") && !name.equals("nativeUpdate")) {
                names.add(name);
            }
        }
        return names;
    }

    @Test
    public void startRunsTheEngineAndBackFinishes() throws Exception {
        ActivityController<? extends Activity> controller = start();
        Launcher.pressBack(controller);

        assertEquals(List.of("nativeOnCreate", "nativeOnStart", "nativeOnResume", "nativeSurfaceCreated",
                "nativeSurfaceChanged", "nativeOnBackPressed", "nativeOnPause", "nativeOnStop",
                "nativeSurfaceDestroyed", "nativeOnDestroy"), lifecycle());
        assertTrue(Engine.calls("CYIActivity.nativeUpdate(true)").size() > 5);
        assertTrue(Engine.calls("CYIActivity.nativeOnCreate").get(0).contains(", 35, 1.0.0, assets, null)"));
        assertTrue(Engine.calls("CYIActivity.nativeSurfaceChanged").get(0).contains(", 1920, 1080,"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void destroyBeforeResumeAndStopWithAnUpdatePending() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(CYIActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).create().destroy();

        ActivityController<? extends Activity> controller = start();
        CYIActivity activity = (CYIActivity) controller.get();
        Handler timer = activity.mUpdateTimer;
        Runnable update = activity.mUpdateTask;
        for (int i = 0; i < 1000 && !timer.hasCallbacks(update); i++) {
            Thread.sleep(1);
        }
        assertTrue(timer.hasCallbacks(update));
        controller.stop();
        assertFalse(timer.hasCallbacks(update));
        controller.destroy();
    }

    @Test
    public void engineEventsMemoryStateOrientationAndHandledBack() throws Exception {
        ActivityController<? extends Activity> controller = start();
        CYIActivity activity = (CYIActivity) controller.get();
        activity.onLowMemory();
        activity.onTrimMemory(15);
        assertEquals(List.of("CYIActivity.nativeOnLowMemory(80)", "CYIActivity.nativeOnLowMemory(15)"),
                Engine.calls("CYIActivity.nativeOnLowMemory"));

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);

        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        boolean portrait = turned.orientation != Configuration.ORIENTATION_PORTRAIT;
        turned.orientation = portrait ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        controller.configurationChange(turned);
        assertEquals(List.of("CYIActivity.nativeOnOrientationChanged(" + portrait + ")"),
                Engine.calls("CYIActivity.nativeOnOrientationChanged"));

        Engine.backPressedHandled = true;
        activity.onBackPressed();
        Launcher.runEngine(100);
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();

        ActivityController<? extends Activity> restored = Robolectric.buildActivity(activity.getClass(),
                activity.getIntent()).setup(saved);
        Launcher.giveSurface((CYIActivity) restored.get(), 1920, 1080);
        Launcher.runEngine(100);
        assertArrayEquals(Engine.savedState, Engine.restoredState);
        restored.pause().stop().destroy();
    }
}
