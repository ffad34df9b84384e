/*
 * Hosts a native rendering engine inside an Android activity. onCreate loads the native library
 * named in the activity's manifest meta-data, then lifecycle, memory, back-button and surface
 * callbacks are turned into native calls, mostly wrapped in Runnables handed to CYISurfaceView's
 * engine queue. Once the surface exists, a Handler-driven frame loop calls nativeUpdate at most
 * about 60 times a second until onStop or surfaceDestroyed resets it. The activity also drives the
 * soft keyboard through a tiny hidden edit text, shows or hides a text-selection action mode, and
 * toggles the status and navigation bars.
 */
package tv.milevex.youiengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity registers itself as the SurfaceHolder callback of its own surface view in onResume.
 * The surface thread must therefore exist before surfaceCreated arrives, because that callback
 * uses the thread without a null check.
 */
public class CYIActivity extends Activity implements SurfaceHolder.Callback2 {
    public CYIActivity() {
    }

    /**
     * Key of the activity's manifest meta-data entry. onCreate passes its value to
     * System.loadLibrary as the native library name.
     */
    public static final String META_DATA_LIB_NAME = "tv.milevex.lib_name";
    /**
     * Bundle key for the opaque bytes from nativeOnSaveInstanceState. onCreate reads them back and
     * passes them to nativeOnCreate.
     */
    private final String KEY_NATIVE_SAVED_STATE = "tv.milevex:native_state";

    private ActionMode mActionMode = null;
    private boolean mKeyboardShown = false;
    /**
     * The field is static, so it outlives an activity instance within the process. Only the static
     * copyAssets overload sets it, and once set, later onCreate calls skip the deferred asset
     * copy.
     */
    private static boolean mAssetsCopied = false;
    private String mCurrentKeyboardText = "";

    /**
     * Holds the cached portrait flag that onConfigurationChanged compares against, and the on-top
     * flag that onResume reads.
     */
    final private CYIConfiguration mConfiguration = new CYIConfiguration();

    /**
     * These are the last requested bar states. The setters write them on the UI thread, and
     * onResume re-applies them.
     */
    private boolean mStatusBarVisible;
    private boolean mNavigationBarVisible;

    /**
     * Natural-orientation DPI, computed once by getScreenDPI and then reused for every surface
     * event.
     */
    ScreenDPI mNaturalOrientationScreenDPI = null;
    private static final String LOG_TAG = "CYIActivity";

    private KeyboardResultReceiver mKBResultReceiver;
    private FrameLayout mMainLayout;

    private CYISurfaceView mYouiEngineSurface;
    private CYISurfaceView.CYISurfaceThread mYouiEngineSurfaceThread;
    /**
     * Hidden 1x1 view that takes focus and receives input from the soft keyboard.
     */
    private CYIEditText mEditText;
    private InputMethodManager mImManager;

    /**
     * Integer division gives 1000 / 60 = 16 ms, the shortest time one frame-loop iteration may
     * take. MAX_FRAME_RATE is a compile-time constant, so the qualified forward reference to it
     * resolves to 60 here.
     */
    private static final long MIN_FRAME_TIME_MS = 1000 / CYIActivity.MAX_FRAME_RATE;
    private static final long MAX_FRAME_RATE = 60;

    /**
     * Delay before the navigation bar is hidden again after it reappears on devices older than
     * KitKat.
     */
    private static final long NAV_BAR_LEGACY_AUTO_HIDE_MS = 3000;

    /**
     * Non-null only while the frame loop should keep running. UpdateTimerTask re-posts itself only
     * while this is set, and both reads and writes happen under mUpdateTimerLock.
     */
    Handler mUpdateTimer;
    UpdateTimerTask mUpdateTask;
    Object mUpdateTimerLock = new Object();

    NavigationHideTimerTask mNavHideTask;
    /**
     * A java.util.Timer runs its tasks on its own background thread, so scheduled tasks must hop
     * back to the UI thread.
     */
    Timer mNavigationAutoHideTimer = new Timer();

    public interface LifecycleListener {
        void onActivityResumed();
        void onActivityPaused();
    }

    /**
     * Being a HashSet, it ignores a repeated add of the same listener. Listeners are notified in
     * no defined order.
     */
    private Set<LifecycleListener> mLifecycleListeners = new HashSet<>();

    public void addLifecycleListener(LifecycleListener l) {
        mLifecycleListeners.add(l);
    }

    public void removeLifecycleListener(LifecycleListener l) {
        mLifecycleListeners.remove(l);
    }

    /**
     * Unlike the lifecycle callbacks, dream events call native code directly on the caller's
     * thread instead of going through the engine queue.
     */
    public void onDreamStarted() {
        Log.i(LOG_TAG, "Device started dreaming.");
        nativeOnDreamStarted();
    }

    public void onDreamStopped() {
        Log.i(LOG_TAG, "Device stopped dreaming.");
        nativeOnDreamStopped();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "You.i Engine's activity created");

        String libname = "";

        try {
            // Reads this activity's own manifest entry with meta-data, for both the library name
            // and the configChanges mask. A missing entry becomes a RuntimeException, which aborts
            // creation.
            final ActivityInfo ai = getPackageManager().getActivityInfo(
                    getIntent().getComponent(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                final String ln = ai.metaData.getString(META_DATA_LIB_NAME);
                if (ln != null) {
                    libname = ln;
                }
            }

            // These checks only log warnings. Without these configChanges flags, Android recreates
            // the activity instead of calling onConfigurationChanged, and onConfigurationChanged
            // is the only path by which orientation changes reach the engine.
            int config = ai.configChanges;
            if ((config & ActivityInfo.CONFIG_ORIENTATION) != ActivityInfo.CONFIG_ORIENTATION) {
                Log.w(LOG_TAG, "Activity not configured to handle orientation changes, add 'orientation' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }

            if ((config & ActivityInfo.CONFIG_SCREEN_SIZE) != ActivityInfo.CONFIG_SCREEN_SIZE) {
                Log.w(LOG_TAG, "Activity not configured to handle screen size changes, add 'screenSize' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }
            if ((config & ActivityInfo.CONFIG_SCREEN_LAYOUT) != ActivityInfo.CONFIG_SCREEN_LAYOUT) {
                Log.w(LOG_TAG, "Activity not configured to handle screen layout changes, add 'screenLayout' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }
            if ((config & ActivityInfo.CONFIG_KEYBOARD) != ActivityInfo.CONFIG_KEYBOARD) {
                Log.w(LOG_TAG, "Activity not configured to handle keyboard type changes, add 'keyboard' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }
            if ((config & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) != ActivityInfo.CONFIG_KEYBOARD_HIDDEN) {
                Log.w(LOG_TAG, "Activity not configured to handle keyboard availability changes, add 'keyboardHidden' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }

            String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
            // A denied permission is logged but never requested here.
            if (checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                Log.e(LOG_TAG, "Missing WRITE_EXTERNAL_STORAGE permission, please check the manifest file.");
            }
        } catch (final PackageManager.NameNotFoundException e) {
            throw new RuntimeException(
                    "Error getting activity information for the You.i Engine application", e);
        }

        // If the meta-data is absent or empty, libname stays empty, no library is loaded, and only
        // an error is logged.
        if (libname.length() != 0) {
            System.loadLibrary(libname);
        } else {
            Log.e(LOG_TAG, "Library " + libname + " not found; check the manifest file");
        }

        // requestFeature must come before setContentView, because Android throws once content has
        // been added to the window.
        getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        mMainLayout = new FrameLayout(this);
        setContentView(mMainLayout);

        byte[] nativeSavedState = null;
        if (savedInstanceState != null) {
            nativeSavedState = savedInstanceState.getByteArray(KEY_NATIVE_SAVED_STATE);
        }
        // nativeSavedState is reassigned above, so the anonymous Runnable needs this final copy in
        // order to capture it.
        final byte[] bs = nativeSavedState;

        // Native creation runs as an engine-queue task. If it returns false, a non-cancelable
        // dialog is shown, and dismissing it finishes the activity.
        CYISurfaceView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                boolean loaded = nativeOnCreate(getFilesDir().toString(),
                        Environment.getExternalStorageDirectory().toString(), Build.VERSION.SDK_INT,
                        getAppVersion(), getAssets(), bs);
                if (!loaded) {
                    displayErrorAlertDialog("Error loading", "You.i Engine failed to load. Check device logs for details.");
                }
            }
        });

        CYIDreamBroadcastReceiver.registerDreamBroadcastReceiver(this);

        mKBResultReceiver = new KeyboardResultReceiver(null);

        mImManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mConfiguration.mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // The Handler is created on the UI thread, so the copy runs after onCreate returns. The
        // static flag checked here is set only by the static copyAssets overload.
        if(!mAssetsCopied) {
            Handler copyAssetsHandler = new Handler();
            copyAssetsHandler.post(new Runnable() {
                @Override
                public void run() {
                    CYIActivity.this.copyAssets(getFilesDir().toString(),
                            Environment.getExternalStorageDirectory().toString(), getAssets());
                }
            });

        }

        CYIActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The superclass onCreate is called last, after the window features, content view and
        // native setup are already in place.
        super.onCreate(savedInstanceState);
    }


    /**
     * Sets the process-wide flag before starting the native copy, so onCreate of later activity
     * instances skips its own deferred copy.
     */
    static public void copyAssets(final String internalDataPath,final String externalDataPath,
                                  final AssetManager assetMgr,final String versionName) {
        mAssetsCopied = true;
        nativeCopyAssets(internalDataPath,externalDataPath, assetMgr, versionName);
    }

    /**
     * Takes the paths and asset manager from the activity itself rather than from the parameters,
     * and adds the app version. Unlike the static overload, it leaves mAssetsCopied unchanged.
     */
    protected void copyAssets(String internalDataPath, String externalDataPath, AssetManager assetMgr) {
        nativeCopyAssets(getFilesDir().toString(),
            Environment.getExternalStorageDirectory().toString(), getAssets(), getAppVersion());
    }

    /**
     * Falls back to "0" when the package lookup fails. Otherwise it returns the manifest
     * versionName, which is passed to both nativeOnCreate and the asset copy.
     */
    private String getAppVersion() {
        String versionName = "0";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "You.i Engine package not found");
        }
        return versionName;
    }

    @Override
    protected void onStart() {
        Log.i(LOG_TAG, "You.i Engine's activity started");
        // Native start is queued first, and the frame loop is then started after the superclass
        // onStart. If surfaceCreated already started the loop, createUpdateTimer does nothing.
        CYISurfaceView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeOnStart();
            }
        });
        super.onStart();
        createUpdateTimer();
    }

    @Override
    protected void onResume() {
        Log.i(LOG_TAG, "You.i Engine's activity resumed");
        // Sync status and navigation bar visibilities
        setStatusBarVisibility(mStatusBarVisible);
        setNavigationBarVisibility(mNavigationBarVisible);

        // The surface view and edit text are created once per activity instance and reused across
        // pause/resume cycles.
        if (mYouiEngineSurface == null) {
            mYouiEngineSurface = new CYISurfaceView(this);
            mYouiEngineSurface.setFocusableInTouchMode(true);
            mYouiEngineSurface.requestFocus();

            mEditText = new CYIEditText(this, mYouiEngineSurface);
            mEditText.setFocusableInTouchMode(true);
            // A 1x1 size shifted by -1 in each axis places the edit text outside the layout's
            // visible area while it can still hold focus for the soft keyboard.
            mEditText.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
            mEditText.setTranslationX(-1);
            mEditText.setTranslationY(-1);
        }

        // A new thread is created on the first resume, or after onDestroy cleared the old one.
        if (mYouiEngineSurfaceThread == null) {
            mYouiEngineSurfaceThread = mYouiEngineSurface.new CYISurfaceThread();
            mYouiEngineSurfaceThread.setRunning(true);
            mYouiEngineSurfaceThread.start();
        }

        mYouiEngineSurface.setThread(mYouiEngineSurfaceThread);

        SurfaceHolder youiEngineHolder = mYouiEngineSurface.getHolder();
        // The callback and thread are set before the view is attached below, so surfaceCreated
        // finds mYouiEngineSurfaceThread already non-null.
        youiEngineHolder.addCallback(this);

        // mIsOnTop defaults to true, so by default the surface is translucent and layered as a
        // media overlay. Call setSurfaceOnTop(false) before a resume to change this.
        if (mConfiguration.mIsOnTop) {
            youiEngineHolder.setFormat(PixelFormat.TRANSPARENT);
            mYouiEngineSurface.setZOrderMediaOverlay(true);
        }

        CYISurfaceView.resume();

        for (LifecycleListener l : mLifecycleListeners) {
            l.onActivityResumed();
        }

        // Prevent double adding the views
        if (mMainLayout.indexOfChild(mYouiEngineSurface) < 0) {
            mMainLayout.addView(mEditText);
            mMainLayout.addView(mYouiEngineSurface);
        }

        // Native resume is queued only after the listeners have run and the views are attached.
        CYISurfaceView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeOnResume();
            }
        });
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(LOG_TAG, "You.i Engine's activity paused");

        // Listeners hear about the pause before native pause is queued, the reverse of the order
        // used in onResume.
        for (LifecycleListener l : mLifecycleListeners) {
            l.onActivityPaused();
        }

        CYISurfaceView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeOnPause();
            }
        });
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(LOG_TAG, "You.i Engine's activity stopped");
        // The frame loop is stopped before native stop is queued, so no further forced updates are
        // scheduled.
        resetUpdateTimer();

        CYISurfaceView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeOnStop();
            }
        });
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(LOG_TAG, "You.i Engine's activity destroyed");

        // Removing the callback keeps late surface events from reaching this instance after it is
        // destroyed.
        if (mYouiEngineSurface != null) {
            SurfaceHolder holder = mYouiEngineSurface.getHolder();
            if (holder != null) {
                holder.removeCallback(this);
            }
        }

        // Surface teardown and native destroy run in one task, in that order, so the engine
        // releases the surface before it shuts down.
        CYISurfaceView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeSurfaceDestroyed();
                nativeOnDestroy();
            }
        });

        // The thread is told to stop and is detached from the view. mYouiEngineSurfaceThread is
        // null afterwards, so any later onResume would start a fresh one.
        if (mYouiEngineSurfaceThread != null) {
            mYouiEngineSurfaceThread.setRunning(false);
            mYouiEngineSurface.setThread(null);
            mYouiEngineSurfaceThread = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.w(LOG_TAG, "You.i Engine's activity low memory warning");

        // Request to trim to minimum
        CYISurfaceView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                // A low-memory warning is reported as the strongest trim level,
                // TRIM_MEMORY_COMPLETE.
                nativeOnLowMemory(TRIM_MEMORY_COMPLETE);
            }
        });
    }

    @Override
    public void onTrimMemory(final int level) {
        Log.w(LOG_TAG, "You.i Engine's activity trim memory warning: " + level);

        CYISurfaceView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeOnLowMemory(level);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(LOG_TAG, "You.i Engine's activity requested to save state");
        super.onSaveInstanceState(outState);

        // When native returns null, nothing is stored, so onCreate later reads null and passes
        // null to nativeOnCreate.
        byte[] state = nativeOnSaveInstanceState();
        if (state != null) {
            outState.putByteArray(KEY_NATIVE_SAVED_STATE, state);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(LOG_TAG, "You.i Engine's activity configuration changed");

        // Orientation is read from the resources rather than from newConfig. Only a
        // portrait/landscape flip reaches native code, and it is called directly rather than
        // queued; size-only changes are not forwarded.
        boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        if (isPortrait != mConfiguration.mIsPortrait) {
            nativeOnOrientationChanged(isPortrait);
            mConfiguration.mIsPortrait = isPortrait;
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Empty here, but protected so a subclass can override it. It runs inside engine-queue tasks
     * after every surface creation and every surface change.
     */
    protected void _onBootCompleted() {

    }

    /**
     * The first call fixes the natural-orientation DPI and caches it. It tries xdpi/ydpi, then
     * densityDpi for both axes, then 213 (DENSITY_TV) in TV UI mode or 160 (DENSITY_DEFAULT)
     * otherwise. When the axes differ and the display is rotated 90 or 270 degrees, a swapped copy
     * is returned. For example, a cached (400, 420) at ROTATION_90 yields (420, 400).
     */
    ScreenDPI getScreenDPI() {
        if(mNaturalOrientationScreenDPI == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            float xDPI=metrics.xdpi;
            float yDPI=metrics.ydpi;
            // Metric DPI counts as missing below 1e-9, but the densityDpi fallback counts as
            // missing below 1. A zero in either axis triggers the fallback for both axes.
            if ((Math.abs(xDPI)<1e-9f) || (Math.abs(yDPI)<1e-9f))
            {
                xDPI=metrics.densityDpi;
                yDPI=metrics.densityDpi;
                if ((Math.abs(xDPI)<1.0f) || (Math.abs(yDPI)<1.0f))
                {
                    UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
                    if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                    {
                        xDPI=DisplayMetrics.DENSITY_TV;
                        yDPI=DisplayMetrics.DENSITY_TV;
                    }
                    else
                    {
                        xDPI=DisplayMetrics.DENSITY_DEFAULT;
                        yDPI=DisplayMetrics.DENSITY_DEFAULT;
                    }
                }
            }
            mNaturalOrientationScreenDPI = new ScreenDPI(xDPI,yDPI);
        }

            boolean bUseUnnaturalDPI = false;

            // Equal axes look the same in every rotation, so the display rotation is queried only
            // when they differ.
            if ( ! mNaturalOrientationScreenDPI.valuesEqual()) {
                int nCurrentRotation = getWindowManager().getDefaultDisplay().getRotation();

                if(nCurrentRotation == Surface.ROTATION_90 || nCurrentRotation == Surface.ROTATION_270) {
                    bUseUnnaturalDPI = true;
                }
            }

        return bUseUnnaturalDPI ? mNaturalOrientationScreenDPI.toUnnaturalOrientationDPI() : mNaturalOrientationScreenDPI;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, final int format, final int width, final int height) {
        Log.i(LOG_TAG, "You.i Engine's surface changed. width: " + width + " height: " + height);

        // The surface is captured on the callback thread, but its validity is checked when the
        // queued task runs. A surface released in between is therefore skipped.
        final Surface surface = holder.getSurface();
        CYISurfaceView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                if(!surface.isValid()) {
                    return;
                }

                final ScreenDPI currentScreenDPI = getScreenDPI();
                nativeSurfaceChanged(surface, format, width, height, currentScreenDPI.x, currentScreenDPI.y);
                _onBootCompleted();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(LOG_TAG, "You.i Engine's surface created");
        // The surface thread is marked ready before the native creation work is posted.
        mYouiEngineSurfaceThread.setSurfaceReady(true);
        final Surface surface = holder.getSurface();
        // Posted with EnginePriority.High, while the other callbacks in this class go through
        // processEngineQueue.
        CYISurfaceView.postToEngineQueue(new Runnable() {
            @Override
            public void run() {
                if(!surface.isValid()) {
                    return;
                }
                final ScreenDPI currentScreenDPI = getScreenDPI();
                final boolean surfaceCreated = nativeSurfaceCreated(surface, currentScreenDPI.x, currentScreenDPI.y);
                // The boot hook runs even if native surface creation failed, and the error dialog
                // is shown after it.
                trySetBootCompleted();
                if (!surfaceCreated) {
                    displayErrorAlertDialog("Error loading", "You.i Engine surface could not be created. Check device logs for details.");
                }

                // Two non-forced updates run right after creation, before the frame loop's forced
                // updates begin.
                nativeUpdate(false); // Update twice
                nativeUpdate(false);

                _onBootCompleted();
            }
        }, CYISurfaceView.EnginePriority.High);

        // Starts the frame loop. If onStart already started it, this call does nothing.
        createUpdateTimer();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(LOG_TAG, "You.i Engine's surface destroyed");

        // The loop is stopped first, so queued update tasks see a null timer before the native
        // surface is torn down and the view is paused.
        resetUpdateTimer();
        CYISurfaceView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeSurfaceDestroyed();
            }
        });

        CYISurfaceView.pause();
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    /**
     * Forms the frame loop. Each run queues one engine task, and that task, if the loop is still
     * active, updates once, sleeps off the rest of the 16 ms budget, and re-posts this Runnable to
     * mUpdateTimer.
     */
    class UpdateTimerTask implements Runnable {
        @Override
        public void run() {
            CYISurfaceView.postToEngineQueue(new Runnable() {
                @Override
                public void run() {
                    // Holding the lock makes the timer check, update and re-post atomic with
                    // respect to resetUpdateTimer. Because the sleep is inside the lock, a reset
                    // waits until that iteration finishes.
                    synchronized (mUpdateTimerLock) {
                        if (mUpdateTimer != null) {
                            if (mYouiEngineSurface != null) {
                                long timeBeforeUpdateMs = SystemClock.elapsedRealtime();
                                nativeUpdate(true);
                                long consumedTimedMs = SystemClock.elapsedRealtime() - timeBeforeUpdateMs;

                                // Example: an update that takes 5 ms sleeps for 16 - 5 = 11 ms.
                                // One that takes 20 ms does not sleep, and the next iteration
                                // follows immediately.
                                if (MIN_FRAME_TIME_MS > consumedTimedMs) {
                                    long remainingTimeToSleepMs = MIN_FRAME_TIME_MS - consumedTimedMs;
                                    SystemClock.sleep(remainingTimeToSleepMs);
                                }
                            }

                            // The task re-posts even when the surface view is null, so the loop
                            // only ends when mUpdateTimer is cleared.
                            mUpdateTimer.post(mUpdateTask);
                        }
                    }
                }
            });
        }
    }

    /**
     * Idempotent while a timer exists, which is why both onStart and surfaceCreated can call it.
     * The Handler binds to the calling thread's looper.
     */
    public void createUpdateTimer() {
        if (mUpdateTask == null) {
            mUpdateTask = new UpdateTimerTask();
        }
        synchronized (mUpdateTimerLock) {
            if (mUpdateTimer == null) {
                mUpdateTimer = new Handler();
                mUpdateTimer.post(mUpdateTask);
            }
        }
    }

    /**
     * Removes any pending post. An engine task already queued sees the null timer under the lock
     * and does not re-post.
     */
    public void resetUpdateTimer() {
        synchronized (mUpdateTimerLock) {
            if (mUpdateTimer != null) {
                mUpdateTimer.removeCallbacks(mUpdateTask);
            }
            mUpdateTimer = null;
        }

        // The task is cleared outside the lock. The next createUpdateTimer then creates a new one.
        mUpdateTask = null;
    }

    public ViewGroup getMainLayout() {
        return mMainLayout;
    }

    public CYISurfaceView getSurfaceView() {
        return mYouiEngineSurface;
    }

    /**
     * Read only in onResume, so a change takes effect at the next resume.
     */
    public void setSurfaceOnTop(boolean onTop) {
        mConfiguration.mIsOnTop = onTop;
    }

    private native boolean nativeOnCreate(String internalDataPath, String externalDataPath, int sdkVersion, String appVersion, AssetManager assetManager, byte[] nativeSavedState);
    private static native void nativeCopyAssets(String internalDataPath, String externalDataPath, AssetManager assetManager,String versionName);

    private native void nativeOnDreamStarted();
    private native void nativeOnDreamStopped();
    private native void nativeOnStart();
    private native void nativeOnResume();
    private native void nativeOnPause();
    private native void nativeOnStop();
    private native void nativeOnDestroy();
    private native void nativeOnLowMemory(int level);
    private native byte[] nativeOnSaveInstanceState();
    private native boolean nativeOnBackPressed();
    private native void nativeSurfaceRedrawNeeded(Surface surface);
    private native void nativeSurfaceChanged(Surface surface, int format, int width, int height, float xDPI, float yDPI);
    private native boolean nativeSurfaceCreated(Surface surface, float xDPI, float yDPI);
    private native void nativeSurfaceDestroyed();

    /**
     * The frame loop passes true. The surface-creation path passes false.
     */
    protected native void nativeUpdate(boolean forceRender);
    private native void nativeOnWindowFocusChanged(boolean hasFocus);
    private native void nativeOnOrientationChanged(boolean isPortrait);

    private void setSoftKeyboardShown(boolean isShown) {
        mKeyboardShown = isShown;
    }

    public boolean isSoftKeyboardShown() {
        return mKeyboardShown;
    }

    /**
     * mEditText exists only after the first onResume.
     */
    public void pasteText(String text) {
        Log.i(LOG_TAG, "You.i Engine's activity requested to paste text");
        mEditText.pasteText(text);
    }

    /**
     * Requires an active action mode, because it calls finish without a null check.
     * _hideSelectionMenu checks for null before calling it.
     */
    public void clearActionMode() {
        mActionMode.finish();
        mActionMode = null;
    }

    /**
     * Can be called from engine-queue tasks, since the dialog is built on the UI thread. The
     * dialog cannot be cancelled, and its OK button finishes the activity.
     */
    void displayErrorAlertDialog(final String title, final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder error = new AlertDialog.Builder(CYIActivity.this);
                error.setTitle(title);
                error.setMessage(message);
                error.setCancelable(false);
                error.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                error.show();
            }
        });
    }

    /**
     * Re-applies the edit text's current character limit while showing the keyboard.
     */
    void showKeyboard() {
        int maxCharacters = mEditText.getMaxCharacters();
        _showKeyboard(maxCharacters);
    }

    void _showKeyboard(final int maxCharacters) {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // TV UI mode uses SHOW_FORCED; all other modes use SHOW_IMPLICIT.
        final int  showKeyboardFlag = (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                ? InputMethodManager.SHOW_FORCED     // Most TVs
                : InputMethodManager.SHOW_IMPLICIT;  // Mobile

        runOnUiThread(new Runnable() {
            public void run() {
                // mKeyboardShown is set on the UI thread before the keyboard actually appears. A
                // second call therefore does nothing until _hideKeyboard clears the flag.
                if (mImManager != null && !mKeyboardShown) {
                    mKeyboardShown = true;
                    mEditText.setMaxCharacters(maxCharacters);

                    mEditText.requestFocus();

                    // The show request goes out 100 ms after the focus request and targets the
                    // edit text, with mKBResultReceiver reporting the outcome.
                    mEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mImManager.showSoftInput(mEditText, showKeyboardFlag, mKBResultReceiver);
                        }
                    }, 100);
                }
            }
        });
    }

    void _hideKeyboard() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // TV UI mode passes 0 as the flags; other modes pass HIDE_IMPLICIT_ONLY.
        final int hideKeyboardFlag = (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                ? 0                                      // Most TVs
                : InputMethodManager.HIDE_IMPLICIT_ONLY; // Mobile

        runOnUiThread(new Runnable() {
            public void run() {
                if (mImManager != null && mKeyboardShown) {
                    mKeyboardShown = false;
                    mImManager.hideSoftInputFromWindow(mEditText.getWindowToken(), hideKeyboardFlag, mKBResultReceiver);
                    // After hiding, focus returns to the surface view so that it receives keys
                    // again.
                    onKeyboardHidden();
                }
            }
        });
    }

    void onKeyboardHidden() {
        mYouiEngineSurface.requestFocus();
    }

    /**
     * Asks the input method manager to restart input for the edit text, on the UI thread.
     */
    void _resetKeyboard() {
        runOnUiThread(new Runnable() {
            public void run() {
                mImManager.restartInput(mEditText);
            }
        });
    }

    /**
     * True only when the configuration reports a hardware keyboard as present and not hidden.
     */
    boolean _isHardwareKeyboardAvailable() {
        Configuration config = getResources().getConfiguration();
        return config.hardKeyboardHidden ==  Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    /**
     * Always returns true immediately. The selection is applied later on the UI thread.
     */
    boolean _setSelection(final int start, final int end) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.setSelectionFromNative(start, end);
            }
        });
        return true;
    }

    void _setCurrentText(final String currentText, final int newCursorPosition) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.setCurrentText(currentText, newCursorPosition);
            }
        });
    }

    String getCurrentText() {
        return mCurrentKeyboardText;
    }

    /**
     * At most one action mode exists at a time, because a new one starts only while mActionMode is
     * null.
     */
    void _showSelectionMenu(boolean textSelected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActionMode == null) {
                    mActionMode = startActionMode(new CYITextMenuCallback(CYIActivity.this));
                }
            }
        });
    }

    void _hideSelectionMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActionMode != null) {
                    clearActionMode();
                }
            }
        });
    }

    /**
     * Shared flags: mIsPortrait is the last orientation reported to native code, and mIsOnTop
     * selects overlay layering in onResume.
     */
    class CYIConfiguration {
        boolean mIsPortrait;
        boolean mIsOnTop = true;
    }

    /**
     * Built with a null Handler, so results arrive on an arbitrary thread. The methods it calls do
     * their view work through runOnUiThread.
     */
    private class KeyboardResultReceiver extends ResultReceiver {

        public KeyboardResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Keeps the flag in step with what the input method reports. A hidden result while the
            // flag is set runs _hideKeyboard. A shown result while it is clear sets the flag
            // first, so the guarded block inside _showKeyboard is then skipped.
            if (resultCode == InputMethodManager.RESULT_HIDDEN || resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
                if (isSoftKeyboardShown()) {
                    _hideKeyboard();
                }
            } else if (resultCode == InputMethodManager.RESULT_SHOWN || resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                if (!isSoftKeyboardShown()) {
                    setSoftKeyboardShown(true);
                    showKeyboard();
                }
            }
        }
    }

    protected void trySetBootCompleted()
    {

    }

    /**
     * Native code decides first. Only if it does not handle the event is the default back
     * behaviour run, back on the UI thread.
     */
    @Override
    public void onBackPressed() {
        Log.i(LOG_TAG, "You.i Engine received a back button pressed event");

        CYISurfaceView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                if (!nativeOnBackPressed()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(LOG_TAG, "Application did not handle the back button pressed event");
                            CYIActivity.super.onBackPressed();
                        }
                    });
                } else {
                    Log.i(LOG_TAG, "Application handled the back button pressed event");
                }
            }
        });
    }

    /**
     * FULLSCREEN and FORCE_NOT_FULLSCREEN are always set in opposite pairs, so exactly one of the
     * two ends up applied.
     */
    public void setStatusBarVisibility(final boolean statusBarVisible) {
        Log.i(LOG_TAG, "Application requested to change the status bar visibility: " + statusBarVisible);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusBarVisible = statusBarVisible;
                Window window = getWindow();
                if (window != null) {
                    if (mStatusBarVisible) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    } else {
                        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    }
                }
            }
        });
    }

    public void setNavigationBarVisibility(final boolean navigationBarVisible) {
        Log.i(LOG_TAG, "Application requested to change the navigation bar visibility: " + navigationBarVisible);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNavigationBarVisible = navigationBarVisible;
                Window window = getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    // Before KitKat, a hidden navigation bar reappears on touch, so a listener
                    // schedules re-hiding. From KitKat onward, IMMERSIVE_STICKY lets the system
                    // handle this.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                        if (mNavigationBarVisible) {
                            decorView.setOnSystemUiVisibilityChangeListener(null);
                            if(mNavHideTask != null) {
                                mNavHideTask.cancel();
                                mNavHideTask = null;
                            }
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        } else {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                            decorView.setOnSystemUiVisibilityChangeListener(navBarListener);
                        }
                    } else {
                        if(mNavigationBarVisible) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        } else {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                }
            }
        });
    }

    /**
     * Restarts the 3000 ms countdown on each interaction, but only while a re-hide task is pending
     * and the bar is meant to be hidden.
     */
    @Override
    public void onUserInteraction()
    {
        if(!mNavigationBarVisible && mNavHideTask != null) {
            mNavHideTask.cancel();
            mNavHideTask = null;
            mNavHideTask = new NavigationHideTimerTask();
            mNavigationAutoHideTimer.schedule(mNavHideTask, NAV_BAR_LEGACY_AUTO_HIDE_MS);
        }
    }

    /**
     * When the HIDE_NAVIGATION bit clears while the bar should stay hidden, any pending task is
     * replaced by a new one that fires 3000 ms later. When the bar is hidden again, the task is
     * cancelled and the timer queue is purged.
     */
    View.OnSystemUiVisibilityChangeListener navBarListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                if (!mNavigationBarVisible) {
                    if (mNavHideTask != null) {
                        mNavHideTask.cancel();
                        mNavHideTask = null;
                    }
                    mNavHideTask = new NavigationHideTimerTask();
                    mNavigationAutoHideTimer.schedule(mNavHideTask, NAV_BAR_LEGACY_AUTO_HIDE_MS);
                }
            } else {
                if (mNavHideTask != null) {
                    mNavHideTask.cancel();
                    mNavHideTask = null;
                }
                mNavigationAutoHideTimer.purge();
            }
        }
    };

    /**
     * Fires on the Timer's background thread, so it posts the visibility change to the UI thread.
     */
    class NavigationHideTimerTask extends TimerTask
    {
        @Override
        public void run()  {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Window window = getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                }
            });
        }
    }

    /**
     * A pair of per-axis DPI values. getScreenDPI caches one in natural orientation and swaps the
     * axes when the display is rotated.
     */
    class ScreenDPI
    {
        public float x;
        public float y;

        ScreenDPI(float _x, float _y)
        {
            this.x = _x;
            this.y = _y;
        }

        boolean valuesEqual()
        {
            // Axes within 1e-9 of each other count as equal, so no swap is needed.
            return (Math.abs(this.x-this.y)<1e-9f);
        }

        ScreenDPI toUnnaturalOrientationDPI()
        {
            return new ScreenDPI(this.y,this.x);
        }
    }

}
