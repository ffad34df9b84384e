package tv.milevex.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import engine.Engine;
import engine.Launcher;
import tv.milevex.youiengine.CYIActivity;
import tv.milevex.youiengine.platform.CYIDevicePowerManagementBridge;
import tv.milevex.youiengine.platform.CYIKeepScreenOnBridge;

/** The engine's system bar, full screen and keep-screen-on requests set the window flags. */
@RunWith(RobolectricTestRunner.class)
public class WindowFlagsTest {
    private static final int BARS = LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
    private static final int LAYOUT = LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_LAYOUT_INSET_DECOR;
    private ActivityController<? extends Activity> controller;
    private CYIActivity activity;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        controller = Launcher.launch();
        activity = (CYIActivity) controller.get();
        Launcher.giveSurface(activity, 1920, 1080);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private int flags(int mask) {
        return activity.getWindow().getAttributes().flags & mask;
    }

    @Test
    public void engineHidesTheBarsGoesFullScreenAndKeepsTheScreenOn() {
        activity.setStatusBarVisibility(false);
        activity.setNavigationBarVisibility(false);
        WindowLayoutBridge.setFullScreen(activity, true);
        CYIKeepScreenOnBridge._keepDeviceScreenOn(true, activity);
        assertEquals(LayoutParams.FLAG_FULLSCREEN, flags(BARS));
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(LayoutParams.FLAG_LAYOUT_NO_LIMITS, flags(LAYOUT));
        assertEquals(LayoutParams.FLAG_KEEP_SCREEN_ON, flags(LayoutParams.FLAG_KEEP_SCREEN_ON));
        CYIKeepScreenOnBridge._keepDeviceScreenOn(false, activity);
        assertEquals(0, flags(LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test
    public void showingTheBarsAndLeavingFullScreenSwapTheFlags() {
        activity.setStatusBarVisibility(true);
        activity.setNavigationBarVisibility(true);
        WindowLayoutBridge.setFullScreen(activity, false);
        assertEquals(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, flags(BARS));
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(LayoutParams.FLAG_LAYOUT_INSET_DECOR, flags(LAYOUT));
        CYIDevicePowerManagementBridge._keepDeviceScreenOn(true, activity);
        assertEquals(LayoutParams.FLAG_KEEP_SCREEN_ON, flags(LayoutParams.FLAG_KEEP_SCREEN_ON));
        CYIDevicePowerManagementBridge._keepDeviceScreenOn(false, activity);
        assertEquals(0, flags(LayoutParams.FLAG_KEEP_SCREEN_ON));
    }
}
