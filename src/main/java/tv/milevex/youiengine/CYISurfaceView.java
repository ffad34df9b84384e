/*
 * A SurfaceView that forwards key and touch input to native methods through a nested engine
 * thread, and runs a static two-level queue of Runnables on that thread. postToEngineQueue stores
 * tasks in one of two static deques under mUpdateQueueLock. The thread's run loop blocks while the
 * static paused flag is set; otherwise, once the surface is marked ready, it runs one task per
 * pass, high priority first. processEngineQueue posts at high priority and, when the surface is
 * ready, blocks the caller until the thread finds both queues empty. All queue, pause and thread
 * state is static and so shared by every instance.
 */
package tv.milevex.youiengine;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayDeque;
import java.util.Deque;

@SuppressWarnings("unused")
public class CYISurfaceView extends SurfaceView {
    /**
     * Chooses the deque a task goes to; runQueue takes every High task before any Normal one.
     */
    public enum EnginePriority {
        High,
        Normal
    }

    /**
     * Static, so setThread on any instance replaces it for all; the input overrides dereference it
     * without a null check, so it must be set before input arrives.
     */
    private static CYISurfaceThread mSurfaceThread;
    /**
     * Monitor that runQueue notifies whenever a task leaves both queues empty; processEngineQueue
     * waits on it.
     */
    final static Object mNotifyEmpty = new Object();
    /**
     * Guards mPaused; the engine thread waits on it while paused and resume notifies it.
     */
    final static Object mNotifyPaused = new Object();

    /**
     * Volatile so processEngineQueue and isPaused can read it without taking mNotifyPaused.
     */
    private static volatile boolean mPaused = false;

    public static boolean isPaused() {
        return mPaused;
    }

    /**
     * Only sets the flag; the thread stops at the top of its next loop pass, and a task already
     * running finishes first.
     */
    public static void pause() {
        synchronized(mNotifyPaused) {
            mPaused = true;
        }
    }

    /**
     * notifyAll wakes the engine thread out of its wait loop in run.
     */
    public static void resume() {
        synchronized(mNotifyPaused) {
            mPaused = false;
            mNotifyPaused.notifyAll();
        }
    }

    // Engine request queue
    private static Deque<Runnable> mUpdateQueue = new ArrayDeque<>();
    /**
     * Drained before mUpdateQueue; both deques are only read or changed while holding
     * mUpdateQueueLock.
     */
    private static Deque<Runnable> mPriorityUpdateQueue = new ArrayDeque<>();
    private static Object mUpdateQueueLock = new Object();

    private final static String LOG_TAG = "CYISurfaceView";

    /**
     * Event type codes passed as the type argument of nativeOnKeyEvent.
     */
    private static final int YI_KEY_DOWN = 0;
    private static final int YI_KEY_UP = 1;
    private static final int YI_KEY_INPUT = 2;

    /**
     * Action codes passed to nativeOnTouchEvent; doTouchEvent folds every Android action onto
     * these three.
     */
    private static final int YI_ACTION_DOWN = 0;
    private static final int YI_ACTION_UP = 1;
    private static final int YI_ACTION_MOVE = 2;

    /**
     * Always queues at normal priority.
     */
    public static void postToEngineQueue(Runnable run) {
        synchronized (mUpdateQueueLock) {
            mUpdateQueue.add(run);
        }
    }

    public static void postToEngineQueue(Runnable run, EnginePriority priority) {
        synchronized (mUpdateQueueLock) {
            if (priority == EnginePriority.High) {
                mPriorityUpdateQueue.add(run);
            } else {
                mUpdateQueue.add(run);
            }
        }
    }

    /**
     * Synchronous only when the surface is ready: for example, with the thread paused, oldPause is
     * true, so it resumes the thread, waits for the queues to drain, then pauses again. When no
     * surface is ready it just queues the task and returns at once, and the task runs once the
     * thread sees the surface ready.
     */
    public static void processEngineQueue(Runnable run) {
        boolean oldPause = mPaused;
        boolean isSurfaceReady = (mSurfaceThread != null && mSurfaceThread.isSurfaceReady());
        if (isSurfaceReady && mPaused) {
            resume();
        }
        if (isSurfaceReady) {
            try {
                // Posting while holding mNotifyEmpty means runQueue cannot notify before this
                // thread reaches wait(), which releases the lock. The wake comes when both queues
                // are empty, so any normal tasks queued earlier also run before this returns.
                synchronized (mNotifyEmpty) {
                    postToEngineQueue(run, EnginePriority.High);
                    mNotifyEmpty.wait();
                }
            } catch (InterruptedException e) {
                // On interrupt it logs and still restores the pause state, without knowing whether
                // the task ran.
                Log.e(LOG_TAG, "Interrupted during engine queue processing");
            }
            if (oldPause) {
                pause();
            }
        } else {
            postToEngineQueue(run, EnginePriority.High);
        }
    }

    /**
     * An inner class, so it needs an enclosing view to be created, and its native calls go through
     * that view instance.
     */
    public class CYISurfaceThread extends Thread
    {
        /**
         * Starts false, so setRunning(true) must come before start() or run returns at once;
         * clearing it ends the loop after the current pass.
         */
        private volatile boolean mSurfaceThreadRunning = false;
        private volatile boolean mSurfaceReady = false;
        private Object mSurfaceReadyLock = new Object();

        public void run() {
            while (mSurfaceThreadRunning) {
                synchronized(mNotifyPaused) {
                    // A loop rather than a single wait so that interrupts and spurious wakeups
                    // recheck the flag.
                    while (mPaused) {
                        try {
                            mNotifyPaused.wait();
                        } catch (InterruptedException e) {
                            Log.e(LOG_TAG, "Surface thread has been interrupted");
                        }
                    }
                }

                // Until setSurfaceReady(true), it polls every 200 ms and runs no tasks.
                if (mSurfaceReady) {
                    runQueue();
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        public boolean isSurfaceReady(){
            return mSurfaceReady;
        }

        public boolean isRunning(){
            return mSurfaceThreadRunning;
        }

        public void setRunning(boolean running){
            mSurfaceThreadRunning = running;
        }

        public void setSurfaceReady(boolean isReady){
            mSurfaceReady = isReady;
        }

        /**
         * The back key is not sent to native code; returning false leaves it to the system.
         */
        boolean doKeyDown(int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return onKeyEvent(keyCode, event, YI_KEY_DOWN);
            }
            return false;
        }

        boolean doKeyUp(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return false;
            }

            return onKeyEvent(keyCode, event, YI_KEY_UP);
        }

        /**
         * getUnicodeChar applies the current modifiers, so shift with 'a' gives 'A', and keys with
         * no character give 0. The return value marks only directional and tab keys as handled;
         * the diagonal D-pad codes exist only from API 24 (N), hence the SDK check.
         */
        private boolean onKeyEvent(int keyCode,
                                   KeyEvent event, int type)
        {
            int meta_state = event.getMetaState();
            int key_value = event.getUnicodeChar(meta_state);
            boolean shift_key =  event.isShiftPressed();
            boolean ctrl_key = event.isCtrlPressed();
            boolean alt_key =  event.isAltPressed();
            boolean meta_key = event.isMetaPressed();
            nativeOnKeyEvent(keyCode, key_value, type, shift_key, alt_key, ctrl_key,
                    meta_key);

            return KeyEvent.KEYCODE_DPAD_DOWN == keyCode ||
                    KeyEvent.KEYCODE_DPAD_LEFT == keyCode ||
                    KeyEvent.KEYCODE_DPAD_RIGHT == keyCode ||
                    KeyEvent.KEYCODE_DPAD_UP == keyCode ||
                    KeyEvent.KEYCODE_TAB == keyCode ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && keyCode >= KeyEvent.KEYCODE_DPAD_UP_LEFT
                            && keyCode <= KeyEvent.KEYCODE_DPAD_DOWN_RIGHT);
        }

        /**
         * Down and up report only the pointer at the action index. For example, when the second of
         * two fingers lifts, ACTION_POINTER_UP with index 1 sends one UP for that pointer's id.
         * Move reports every pointer, since one MOVE event carries them all. Other actions, such
         * as hover, send nothing. It always returns true, so the rest of the gesture keeps coming
         * here.
         */
        public boolean doTouchEvent(MotionEvent event)
        {
            int count_touches = 1;
            int action = event.getActionMasked();

            switch(action)
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    int action_index = event.getActionIndex();
                    float touched_x = event.getX(action_index);
                    float touched_y = event.getY(action_index);
                    int pointerID = event.getPointerId(action_index);
                    nativeOnTouchEvent(touched_x, touched_y, pointerID, YI_ACTION_DOWN);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    int action_index1 = event.getActionIndex();
                    float touched_x1 = event.getX(action_index1);
                    float touched_y1 = event.getY(action_index1);
                    int pointerID1 = event.getPointerId(action_index1);
                    nativeOnTouchEvent(touched_x1, touched_y1, pointerID1, YI_ACTION_UP);
                    break;
                case MotionEvent.ACTION_MOVE:
                    count_touches = event.getPointerCount();
                    for (int i = 0; i < count_touches; i++)
                        {
                            float touched_x2 = event.getX(i);
                            float touched_y2 = event.getY(i);
                            int pointerID2 = event.getPointerId(i);
                            nativeOnTouchEvent(touched_x2, touched_y2, pointerID2, YI_ACTION_MOVE);
                        }
                    break;
            }

            return true;
        }

        /**
         * Runs at most one task per call, outside the lock, so the task may post further tasks
         * without deadlocking. It then rechecks both queues and wakes any processEngineQueue
         * caller only if they are empty.
         */
        private void runQueue() {
            boolean isEmpty;
            synchronized (mUpdateQueueLock) {
                isEmpty = mUpdateQueue.size() == 0 && mPriorityUpdateQueue.size() == 0;
            }
            if (!isEmpty) {
                Runnable r = null;
                synchronized (mUpdateQueueLock) {
                    r = mPriorityUpdateQueue.poll();
                    if (null == r)
                        r = mUpdateQueue.poll();
                }
                if (null != r)
                    r.run();

                synchronized (mUpdateQueueLock) {
                    isEmpty = mPriorityUpdateQueue.size() == 0 && mUpdateQueue.size() == 0;
                }
                if (isEmpty) {
                    synchronized (mNotifyEmpty) {
                        mNotifyEmpty.notifyAll();
                    }
                }
            }
        }
    }

    native void nativeOnKeyEvent(int keyCode,
                                 int keyValue,
                                 int type,
                                 boolean shift_key,
                                 boolean alt_key,
                                 boolean ctrl_key,
                                 boolean meta_key);

    native void nativeOnTouchEvent(float x,
                                   float y,
                                   int pointerId,
                                   int action);

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mSurfaceThread.doKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mSurfaceThread.doKeyUp(keyCode, event);
    }

    /**
     * The context is cast to CYIActivity, so this view must be created with that activity as its
     * context.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ((CYIActivity)getContext()).onUserInteraction();
        return mSurfaceThread.doTouchEvent(event);
    }

    public CYISurfaceThread getThread()
    {
        return mSurfaceThread;
    }

    public void setThread(CYISurfaceThread thread)
    {
        mSurfaceThread = thread;
    }

    public CYISurfaceView(Context context) {
        super(context);
        initView(context, null, 0);
    }
    public CYISurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    public CYISurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    /**
     * Focusable so that key events are delivered to this view.
     */
    private void initView(Context context, AttributeSet attrs, int defStyle) {
        setFocusable(true);
    }
}
