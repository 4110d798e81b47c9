/*
 * Singleton identity mapping for cast-finished messages: each message passed in is returned
 * unchanged.
 */
package de.garmemex.hitradioffh.player

import de.garmemex.hitradioffh.chromecast.MessageFromCastFinished

internal object PlayerFragmentViewModelMediaFinishedFromCastClosure : (MessageFromCastFinished) -> MessageFromCastFinished {
    override fun invoke(it: MessageFromCastFinished): MessageFromCastFinished {
        return it
    }
}
