// Stand-in for play-services-cast-framework's CastSession under Robolectric (see ShadowCastContext), as the app's
// callers use it (chromecast/): the connected device, its remote media client, the messages sent to the receiver and
// the receiver's messages handed to the callbacks the app set (receiveMessage).
package com.google.android.gms.cast.framework.shadows;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CastSession.class)
public class ShadowCastSession extends ShadowSession {
    private CastDevice castDevice;
    private RemoteMediaClient remoteMediaClient;
    private final Map<String, Cast.MessageReceivedCallback> callbacks = new HashMap<>();
    private final List<Cast.Listener> castListeners = new ArrayList<>();
    private final List<String> sentMessages = new ArrayList<>();
    private double volume = 1.0;

    @Implementation
    protected void __constructor__(android.content.Context context, String category, String sessionId,
                                   com.google.android.gms.cast.framework.CastOptions castOptions,
                                   com.google.android.gms.internal.cast.zzbd router,
                                   com.google.android.gms.cast.framework.media.internal.zzr notifications) {
    }

    void connect(CastDevice device, RemoteMediaClient client) {
        castDevice = device;
        remoteMediaClient = client;
    }

    @Implementation
    protected CastDevice getCastDevice() {
        return castDevice;
    }

    @Implementation
    protected RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    @Implementation
    protected double getVolume() {
        return volume;
    }

    /**
     * Always empty in this stub, where the real session returns the status text that the receiver
     * application reports.
     */
    @Implementation
    protected String getApplicationStatus() {
        return "";
    }

    @Implementation
    protected void addCastListener(Cast.Listener listener) {
        castListeners.add(listener);
    }

    /**
     * The namespace is ignored and success comes back at once. The real session sends the message
     * to the receiver on that namespace and reports the outcome later.
     */
    @Implementation
    protected PendingResult<Status> sendMessage(String namespace, String message) {
        sentMessages.add(message);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
        callbacks.put(namespace, callback);
    }

    @Implementation
    protected void removeMessageReceivedCallbacks(String namespace) {
        callbacks.remove(namespace);
    }

    /** The receiver sends [message] on [namespace]. */
    public void receiveMessage(String namespace, String message) {
        Cast.MessageReceivedCallback callback = callbacks.get(namespace);
        if (callback != null) callback.onMessageReceived(castDevice, namespace, message);
    }

    /** The receiver's volume changes. */
    public void changeVolume(double newVolume) {
        volume = newVolume;
        for (Cast.Listener listener : new ArrayList<>(castListeners)) listener.onVolumeChanged();
    }

    public List<String> getSentMessages() {
        return sentMessages;
    }
}
