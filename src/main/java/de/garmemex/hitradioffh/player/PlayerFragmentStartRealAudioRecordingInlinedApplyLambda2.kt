/*
 * A Runnable that, when run, loads its URL into the fragment's IOLWebView; requireView throws if
 * the fragment has no view.
 */
package de.garmemex.hitradioffh.player

import de.infonline.lib.IOLWebView
import de.garmemex.hitradioffh.R

internal class PlayerFragmentStartRealAudioRecordingInlinedApplyLambda2(private val url: String, private val fragment: PlayerFragment) :
    Runnable {
    override fun run() {
        fragment.requireView().findViewById<IOLWebView>(R.id.webView).loadUrl(url)
    }

}
