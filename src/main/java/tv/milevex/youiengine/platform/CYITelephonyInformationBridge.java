/*
 * Forwards phone call-state changes to native code. _startCallStateListener starts a
 * HandlerThread, waits until a PhoneStateListener exists on it, then registers that listener with
 * TelephonyManager; callbacks map the system state to CallState and pass its ordinal to
 * nativeCallStateChanged. Listener and thread are kept in ThreadLocals, so start and stop must run
 * on the same thread to see each other. _stopCallStateListener unregisters and then quits the
 * thread.
 */
package tv.milevex.youiengine.platform;

import android.content.Context;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CYITelephonyInformationBridge {
    private static final String LOG_TAG = "CYITelephonyInformationBridge";
    private static ThreadLocal<CallStateListener> mCallStateListener = new ThreadLocal<CallStateListener>();
    private static ThreadLocal<CallStateListenerThread> mCallStateListenerThread = new ThreadLocal<CallStateListenerThread>();
    /**
     * Set on each start; the next callback only clears it, so the first callback after
     * registration never reaches native code.
     */
    private static boolean mStartingCallStateListener = false;

    private static class CallStateListenerThread extends HandlerThread {
        private CallStateListener mCallStateListener = null;

        public CallStateListenerThread(String inName) {
            super(inName);
        }

        /**
         * Blocks until onLooperPrepared has created the listener; start() must already have been
         * called or this waits forever. An interrupt is logged and the wait resumes.
         */
        public CallStateListener getCallStateListener() {
            synchronized(this) {
                while ( mCallStateListener == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "Unable to create a CallStateListener");
                    }
                }
                notifyAll();
            }
            return mCallStateListener;
        }

        @Override
        protected void onLooperPrepared() {
            // Runs on the new thread once its looper exists, so the listener is created there;
            // notifyAll wakes getCallStateListener.
            synchronized(this) {
                if( mCallStateListener == null )
                    mCallStateListener = new CallStateListener();
                notifyAll();
            }
        }
    }

    private static class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (! mStartingCallStateListener) {
                super.onCallStateChanged(state, incomingNumber);

                CallState eCallState;
                // Unknown states return without a native call; e.g. CALL_STATE_OFFHOOK becomes
                // OFF_HOOK, ordinal 1.
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING: { eCallState = CallState.RINGING; break; }
                    case TelephonyManager.CALL_STATE_OFFHOOK: { eCallState = CallState.OFF_HOOK; break; }
                    case TelephonyManager.CALL_STATE_IDLE: { eCallState = CallState.IDLE; break; }
                    default: { return; }
                }
                nativeCallStateChanged(eCallState.ordinal());
            }
            else {
                mStartingCallStateListener = false;
            }
        }
    }

    public native static void nativeCallStateChanged(int callState);

    /**
     * Native code receives these ordinals (RINGING 0, OFF_HOOK 1, IDLE 2), so their order must not
     * change.
     */
    public enum CallState {
        RINGING,
        OFF_HOOK,
        IDLE
    }

    public static void _startCallStateListener(Context inContext) {
        TelephonyManager telephonyManager = (TelephonyManager) inContext.getSystemService(Context.TELEPHONY_SERVICE);
        mStartingCallStateListener = true;
        if (telephonyManager != null) {
            // A listener already held by this thread is only re-registered; otherwise a thread is
            // created if needed, started, and its listener awaited.
            if (mCallStateListener.get() == null) {
                if (mCallStateListenerThread.get() == null)
                    mCallStateListenerThread.set(new CallStateListenerThread("CallStateListenerThread"));
                mCallStateListenerThread.get().start();
                mCallStateListener.set(mCallStateListenerThread.get().getCallStateListener());
            }

            telephonyManager.listen(mCallStateListener.get(), PhoneStateListener.LISTEN_CALL_STATE);
        }
        else {
            Log.w(LOG_TAG, "Failed to retrieve system telephony service");
        }
    }

    public static void _stopCallStateListener(Context inContext) {
        TelephonyManager telephonyManager = (TelephonyManager) inContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (mCallStateListener.get() != null) {
                // LISTEN_NONE unregisters; both slots are then cleared so the next start builds a
                // new thread and listener.
                telephonyManager.listen(mCallStateListener.get(), PhoneStateListener.LISTEN_NONE);
                mCallStateListener.set(null);
                if (mCallStateListenerThread.get() != null) {
                    mCallStateListenerThread.get().quit();
                    mCallStateListenerThread.set(null);
                }
            }
        }
        else {
            Log.e(LOG_TAG, "Failed to retrieve system telephony service");
        }
    }

}
