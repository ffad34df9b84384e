// Stand-in for the Cast framework's SessionManager: starts a CastSession on a selected cast device
// (an unreachable one fails to start), ends it, and tells its listeners each step.
package com.google.android.gms.cast.framework;

import android.util.Log;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private static final int NETWORK_ERROR = 7;
    private final CastContext mCastContext;
    private final List<SessionManagerListener<CastSession>> mListeners = new ArrayList<>();
    private CastSession mSession;
    private int mSessionCount;

    SessionManager(CastContext castContext) {
        mCastContext = castContext;
    }

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        Log.i(CastContext.TAG, "addSessionManagerListener");
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        Log.i(CastContext.TAG, "removeSessionManagerListener");
        mListeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return mSession;
    }

    public void endCurrentSession(boolean stopCasting) {
        Log.i(CastContext.TAG, "endCurrentSession(" + stopCasting + ")");
        if (mSession != null) {
            // stopCasting is ignored: the session ends with code 0 either way, while the real
            // framework stops the receiver app only when it is true.
            endSession(0);
        }
    }

    void startSession(CastDevice device) {
        if (mSession != null) {
            endSession(0);
        }
        CastSession session = new CastSession(this, device);
        mSession = session;
        Log.i(CastContext.TAG, "session starting on " + device.getDeviceId());
        // Every listener call of a start happens before startSession returns; the real framework
        // reports the start later, as the device answers.
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners)) {
            listener.onSessionStarting(session);
        }
        mCastContext.updateCastState();
        if (device.isReachable()) {
            session.mState = CastSession.CONNECTED;
            String id = "session-" + ++mSessionCount;
            Log.i(CastContext.TAG, "session started: " + id);
            for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners)) {
                listener.onSessionStarted(session, id);
            }
        } else {
            mSession = null;
            session.mState = CastSession.DISCONNECTED;
            Log.i(CastContext.TAG, "session start failed: " + NETWORK_ERROR);
            for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners)) {
                listener.onSessionStartFailed(session, NETWORK_ERROR);
            }
        }
        mCastContext.updateCastState();
    }

    void endSession(int error) {
        CastSession session = mSession;
        session.mState = CastSession.DISCONNECTING;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners)) {
            listener.onSessionEnding(session);
        }
        mSession = null;
        session.mState = CastSession.DISCONNECTED;
        Log.i(CastContext.TAG, "session ended: " + error);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners)) {
            listener.onSessionEnded(session, error);
        }
        mCastContext.updateCastState();
    }
}
