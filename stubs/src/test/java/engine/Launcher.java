// The device's part in a start: launches the manifest's launcher activity under Robolectric, hands
// it a surface as the window manager would, lets the engine loop run, presses back and prints the
// engine stand-in's log. Run alone: mvn -q test -Dtest=Launcher
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import tv.milevex.youiengine.CYIActivity;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** Starts the launcher activity of the manifest, created, started and resumed. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands the engine surface a valid Surface of the given size, as the window manager would. */
    public static void giveSurface(CYIActivity activity, int width, int height) {
        SurfaceHolder holder = new FixedHolder(new Surface(new SurfaceTexture(0)), width, height);
        activity.surfaceCreated(holder);
        activity.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    }

    /** Lets the engine's update loop run for about the given main-looper time. */
    public static void runEngine(long millis) throws InterruptedException {
        long end = android.os.SystemClock.uptimeMillis() + millis;
        while (android.os.SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
    }

    /** Presses back; when the activity finishes, the system pauses, stops and destroys it. */
    public static void pressBack(ActivityController<? extends Activity> controller) throws InterruptedException {
        controller.get().onBackPressed();
        for (int i = 0; i < 50 && !controller.get().isFinishing(); i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void start() throws Exception {
        Engine.reset();
        ActivityController<? extends Activity> controller = launch();
        giveSurface((CYIActivity) controller.get(), 1920, 1080);
        runEngine(1000);
        pressBack(controller);
        synchronized (Engine.calls) {
            for (String call : Engine.calls) {
                System.out.println(call);
            }
        }
    }

    private static class FixedHolder implements SurfaceHolder {
        private final Surface mSurface;
        private final Rect mFrame;

        FixedHolder(Surface surface, int width, int height) {
            mSurface = surface;
            mFrame = new Rect(0, 0, width, height);
        }

        @Override public Surface getSurface() { return mSurface; }
        @Override public Rect getSurfaceFrame() { return mFrame; }
        @Override public boolean isCreating() { return false; }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
    }
}
