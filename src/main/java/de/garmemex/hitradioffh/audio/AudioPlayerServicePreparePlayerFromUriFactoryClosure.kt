/*
 * Acts as a DataSource factory that returns the same RawResourceDataSource it was built with on
 * every createDataSource call.
 */
package de.garmemex.hitradioffh.audio

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.RawResourceDataSource

internal class AudioPlayerServicePreparePlayerFromUriFactoryClosure(private val rawResourceDataSource: RawResourceDataSource) :
    DataSource.Factory {
    override fun createDataSource(): RawResourceDataSource {
        return rawResourceDataSource
    }
}
