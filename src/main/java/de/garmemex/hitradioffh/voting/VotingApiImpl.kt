/*
 * Queues song votes as one-time WorkManager jobs carrying station, action, song id and the stored
 * cookie, and keeps voted song ids in an in-memory set that lasts only as long as this instance.
 */
package de.garmemex.hitradioffh.voting

import android.content.Context
import android.preference.PreferenceManager
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

class VotingApiImpl(val context: Context) : VotingApi {
    private val votedSongIds = mutableSetOf<String>()

    // the vote itself is sent by VotingWorker, which retries when offline
    override fun requestVote(
        action: String,
        songMasterId: String,
        songId: String,
        stationKey: String,
        checkAlreadyVoted: Boolean,
        onVote: () -> Unit
    ) {
        // The repeat check is by songId; with checkAlreadyVoted false the song is queued again.
        if (checkAlreadyVoted && songId in votedSongIds) return
        // A missing cookie is sent as an empty string.
        val rtffhCookie = PreferenceManager.getDefaultSharedPreferences(context).getString("rtffh_cookie", "") ?: ""
        val request = OneTimeWorkRequestBuilder<VotingWorker>()
            .setInputData(
                workDataOf(
                    VotingWorker.KEY_SONG_STATION to stationKey,
                    VotingWorker.KEY_VOTING_ACTION to action,
                    VotingWorker.KEY_SONG_ID to songId,
                    VotingWorker.KEY_RTFFH_COOKIE to rtffhCookie
                )
            )
            .build()
        WorkManager.getInstance(context).enqueue(request)
        // The id is recorded and onVote runs as soon as the job is queued, before the worker has
        // sent anything.
        votedSongIds.add(songId)
        onVote()
    }
}
