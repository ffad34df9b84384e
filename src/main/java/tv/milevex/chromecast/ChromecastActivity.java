/*
 * Bridges Google Cast events from an Android activity to native code. The constructor checks
 * Google Play Services and reports the result to nativeIsPlayServicesAvailable. Only when the
 * check succeeds does it build a ChromecastMain, which takes the shared CastContext and registers
 * a cast-state listener that forwards every state change to nativeCastStateChanged. The host must
 * call OnResume and OnPause along with its own lifecycle so the session listener is added and
 * removed. That listener forwards only failed session starts and resumes, through
 * nativeSessionStartFailed.
 */
package tv.milevex.chromecast;

import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import tv.milevex.youiengine.CYIActivity;

public class ChromecastActivity
{
    public ChromecastActivity(CYIActivity context) {
        if (checkPlayServices(context)) {
            mChromecastMain = new ChromecastMain(context);
        } else {
            Log.e("ChromecastActivity","Google Play Services check failed.");
        }
    }

    /**
     * Does nothing when the Play Services check failed, because mChromecastMain is then null.
     */
    public void OnResume() {
        if (mChromecastMain != null) {
            mChromecastMain.OnResume();
        }
    }

    public void OnPause() {
        if (mChromecastMain != null) {
            mChromecastMain.OnPause();
        }
    }

    /**
     * Both branches call native code, so the native side always learns the outcome before
     * ChromecastMain exists. Any result other than ConnectionResult.SUCCESS counts as unavailable
     * and returns false.
     */
    private boolean checkPlayServices(CYIActivity context) {
        //check Google Play service APK is available or not
        boolean rtnVal = false;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if(result != ConnectionResult.SUCCESS) {
            nativeIsPlayServicesAvailable(false);
        } else {
            nativeIsPlayServicesAvailable(true);
            rtnVal = true;
        }
        return rtnVal ;
    }


    public class SessionListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
        }

        /**
         * Resume failures go through the same native callback as start failures, so native code
         * receives no flag telling the two apart. The device id stays an empty string when the
         * session or its device is null.
         */
        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            String deviceId = "";
            if (session != null) {
                CastDevice device = session.getCastDevice();
                if (device != null) {
                    deviceId = device.getDeviceId();
                }

            }
            nativeSessionStartFailed(deviceId, error);
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
        }

        /**
         * As in onSessionResumeFailed, a null session or device yields an empty device id rather
         * than skipping the native call.
         */
        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            String deviceId = "";
            if (session != null) {
                CastDevice device = session.getCastDevice();
                if (device != null) {
                    deviceId = device.getDeviceId();
                }

            }
            nativeSessionStartFailed(deviceId, error);
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {

        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {

        }
    }

    /**
     * Declared as an inner, non-static class so each instance can call the enclosing
     * ChromecastActivity's native method.
     */
    public class ChromecastStateListener implements CastStateListener {

        @Override
        public void onCastStateChanged(int state) {
            ChromecastActivity.this.nativeCastStateChanged(state);
        }
    }

    public class ChromecastMain
    {
        /**
         * The cast-state listener is registered once, here, and nothing here removes it. The
         * session listener is only created here and is not attached until OnResume runs.
         */
        public ChromecastMain(CYIActivity context)
        {

            // Get Cast Context
            mCastContext = CastContext.getSharedInstance(context);

            // Get SessionManager
            mSessionManager = mCastContext.getSessionManager();

            // Create Session Listener
            mSessionListener = new SessionListener();

            // Create CastState Listener
            mCastStateListener = new ChromecastStateListener();

            // Register CastState Listener
            mCastContext.addCastStateListener(mCastStateListener);
        }

        public void OnResume()
        {
            // Register SessionListener to SessionManager.
            mSessionManager.addSessionManagerListener(mSessionListener,CastSession.class);

        }
        /**
         * Removes the same listener instance that OnResume added, so each resume/pause pair leaves
         * the SessionManager as it found it.
         */
        public void OnPause()
        {
            /* unregister SessionListener from SessionManager */
            mSessionManager.removeSessionManagerListener(mSessionListener,CastSession.class);

        }

        private CastContext mCastContext;
        private SessionManager mSessionManager;
        private SessionListener mSessionListener;
        private CastStateListener mCastStateListener;

    };
    /**
     * Stays null when Google Play Services is unavailable, and every lifecycle method checks it
     * before use.
     */
    ChromecastMain mChromecastMain;

    /**
     * Implemented in a native library through JNI, and the cast-state listener calls this on every
     * state change.
     */
    public native void nativeCastStateChanged(int state);
    public native void nativeIsPlayServicesAvailable(boolean isAvailable);
    public native void nativeSessionStartFailed(String deviceId, int error);

}
