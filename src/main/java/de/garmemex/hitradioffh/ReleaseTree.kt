/*
 * Timber tree that writes to Logcat through Log.println. It uses HitRadioFFH as the tag whenever
 * Timber passes none.
 */
package de.garmemex.hitradioffh

import android.util.Log
import timber.log.Timber

// logs warnings and errors only
class ReleaseTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority < Log.WARN) return
        Log.println(priority, tag ?: "HitRadioFFH", message)
    }
}
