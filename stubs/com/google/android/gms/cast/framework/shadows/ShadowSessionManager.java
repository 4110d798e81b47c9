// Stand-in for play-services-cast-framework's SessionManager under Robolectric (see ShadowCastContext), as the app's
// callers use it (chromecast/): it holds the session the stand-in device connected and tells its listeners.
package com.google.android.gms.cast.framework.shadows;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SessionManager.class)
public class ShadowSessionManager {
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private CastSession currentSession;

    @Implementation
    protected void __constructor__(com.google.android.gms.cast.framework.zzam service, android.content.Context context) {
    }

    @Implementation
    protected CastSession getCurrentCastSession() {
        return currentSession;
    }

    @Implementation
    protected Session getCurrentSession() {
        return currentSession;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (!listeners.contains(listener)) listeners.add((SessionManagerListener<Session>) listener);
    }

    @Implementation
    protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    /**
     * stopCasting is ignored and the listeners are called at once. With true, the real manager
     * would also stop the receiver application.
     */
    @Implementation
    protected void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) return;
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) listener.onSessionEnding(session);
        currentSession = null;
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) listener.onSessionEnded(session, 0);
        ShadowCastContext.setCastState(CastState.NOT_CONNECTED);
    }

    void start(CastSession session) {
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) listener.onSessionStarting(session);
        currentSession = session;
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) listener.onSessionStarted(session, "session-1");
    }
}
