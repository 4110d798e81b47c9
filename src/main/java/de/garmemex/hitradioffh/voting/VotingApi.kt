/*
 * Sends a vote action for a song on a station and takes onVote, a callback without arguments.
 */
package de.garmemex.hitradioffh.voting

interface VotingApi {
    fun requestVote(
        action: String,
        songMasterId: String,
        songId: String,
        stationKey: String,
        checkAlreadyVoted: Boolean,
        onVote: () -> Unit
    )
}
