/*
 * Declares start, stop and remove requests for audio recording, each carrying a promise id.
 */
package de.garmemex.hitradioffh.player

interface AudioRecordingCallback {
    fun startAudioRecording(promiseId: String)
    fun stopAudioRecording(promiseId: String)
    fun removeAudioRecording(promiseId: String)
}
