package de.garmemex.hitradioffh.player.extension

import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn

/**
 * Shares the values of this [LiveData] as a hot [Flow] in [scope].
 */
fun <T> LiveData<T>.asShareIn(scope: CoroutineScope): Flow<T> =
    asFlow().shareIn(scope, SharingStarted.Eagerly)
