// Stand-in for play-services-cast-framework's RemoteMediaClient under Robolectric (see ShadowCastContext), as
// the app's callers use it (chromecast/): the receiver takes the media it is asked to load and plays, pauses, seeks and
// stops it, telling the registered callbacks of each status change.
package com.google.android.gms.cast.framework.shadows;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteMediaClient.class)
public class ShadowRemoteMediaClient {
    private final List<RemoteMediaClient.Callback> callbacks = new ArrayList<>();
    private final List<RemoteMediaClient.ProgressListener> progressListeners = new ArrayList<>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private long position;

    @Implementation
    protected void __constructor__(com.google.android.gms.cast.internal.zzas channel) {
    }

    /**
     * Switches straight to PLAYING and tells the callbacks at once, where the real client sends
     * the request to the receiver and reports status updates as they arrive.
     */
    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
        mediaInfo = request.getMediaInfo();
        position = request.getCurrentTime();
        return update(MediaStatus.PLAYER_STATE_PLAYING);
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> play() {
        return update(MediaStatus.PLAYER_STATE_PLAYING);
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
        return update(MediaStatus.PLAYER_STATE_PAUSED);
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> stop() {
        return update(MediaStatus.PLAYER_STATE_IDLE);
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> seek(MediaSeekOptions options) {
        position = options.getPosition();
        return update(playerState);
    }

    @Implementation
    protected int getPlayerState() {
        return playerState;
    }

    @Implementation
    protected boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    /**
     * Returns the last loaded or sought position. Unlike with the real client, this position does
     * not advance while media plays.
     */
    @Implementation
    protected long getApproximateStreamPosition() {
        return position;
    }

    @Implementation
    protected MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    @Implementation
    protected MediaQueueItem getCurrentItem() {
        return mediaInfo == null ? null : new MediaQueueItem.Builder(mediaInfo).build();
    }

    @Implementation
    protected void registerCallback(RemoteMediaClient.Callback callback) {
        callbacks.add(callback);
    }

    @Implementation
    protected void unregisterCallback(RemoteMediaClient.Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * periodMs is ignored. Listeners hear only of status changes here, not every periodMs during
     * playback as with the real client.
     */
    @Implementation
    protected boolean addProgressListener(RemoteMediaClient.ProgressListener listener, long periodMs) {
        progressListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeProgressListener(RemoteMediaClient.ProgressListener listener) {
        progressListeners.remove(listener);
    }

    private PendingResult<RemoteMediaClient.MediaChannelResult> update(int newState) {
        playerState = newState;
        for (RemoteMediaClient.Callback callback : new ArrayList<>(callbacks)) callback.onStatusUpdated();
        for (RemoteMediaClient.ProgressListener listener : new ArrayList<>(progressListeners)) {
            listener.onProgressUpdated(position, mediaInfo == null ? 0 : mediaInfo.getStreamDuration());
        }
        return PendingResults.immediatePendingResult(new RemoteMediaClient.MediaChannelResult() {
            @Override public Status getStatus() { return Status.RESULT_SUCCESS; }
            @Override public JSONObject getCustomData() { return null; }
            @Override public com.google.android.gms.cast.MediaError getMediaError() { return null; }
        });
    }
}
