/*
 * Singleton identity mapping for cast metadata messages, which returns its nullable argument
 * unchanged, so null stays null.
 */
package de.garmemex.hitradioffh.player

import de.garmemex.hitradioffh.chromecast.MessageFromCastMetaData

internal object PlayerFragmentViewModelMetadataFromCastClosure :  (MessageFromCastMetaData?) -> MessageFromCastMetaData?  {
    override fun invoke(data: MessageFromCastMetaData?): MessageFromCastMetaData? {
        return data
    }
}
