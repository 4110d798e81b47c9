/*
 * Holds stateless helpers for the car browsing tree and the player controls. It turns tab
 * descriptions into browsable items through MediaUtils, and it reads and writes a few boolean
 * flags in the default shared preferences, reading them again on each call. It also builds Media3
 * CommandButtons whose session commands carry action names declared on MediaPlayerService. Every
 * action a button builder uses appears in the list from getAvailableCustomActionsForNotification
 * when its flag is false. When the flag is true, the news and traffic actions are left out.
 */
package de.garmemex.hitradioffh.audio

import android.content.Context
import android.os.Bundle
import androidx.core.content.edit
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.CommandButton
import androidx.media3.session.SessionCommand
import androidx.preference.PreferenceManager
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.auto.AutoRootTab
import timber.log.Timber
import kotlin.random.Random

@OptIn(UnstableApi::class) object AutoUtils {
    /**
     * A new item is built on each call, but the id and title are fixed strings, so every call
     * yields the same root id.
     */
    fun getAutoRootItem(context: Context): MediaItem {
        return MediaUtils.buildBrowsableMediaItem(
            context,
            "ffh_android_auto_root_id",
            "FFH Home-Ordner",
            "unknown"
        )
    } // get media item for home

    /**
     * Maps tabs one to one, in list order, passing each tab's key as id, label, template, an empty
     * string, and both the remote and local icon. For example, three tabs give three items in the
     * same order.
     */
    fun getMediaItemsForAutoRootTabs(context: Context, rootTabsList: List<AutoRootTab>): List<MediaItem> {
        Timber.d("AndroidAuto -> getMediaItemsForAutoRootTabs :: ${rootTabsList.size}")
        // The early return gives the same empty result the loop would give, without building a
        // list.
        if (rootTabsList.isEmpty()) return mutableListOf()
        val rootTabsMediaItems = mutableListOf<MediaItem>()
        rootTabsList.forEach {
            rootTabsMediaItems.add(
                MediaUtils.buildBrowsableMediaItem(
                    context,
                    it.key,
                    it.label,
                    it.template,
                    "",
                    it.icon,
                    it.localIcon,
                )
            )
        }
        return rootTabsMediaItems
    } // get media items for AutoRootTabs

    fun getMediaItemAutoParent(mediaItem: MediaItem): String {
        // A missing extras bundle and a missing "parent" key both end as "", so the result is
        // never null.
        return mediaItem.mediaMetadata.extras?.getString("parent", "") ?: ""
    } // get parent mediaId for current mediaItem

    /**
     * Reads false until the flag is first written, and in this object only setAndroidAutoConnected
     * writes it.
     */
    fun isAndroidAutoUsedAtleastOnce(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("autoLaunchedOnce", false)
    }

    fun setAndroidAutoConnected(context: Context) {
        // commit = true writes synchronously, so the flag is stored before this returns. Nothing
        // here ever resets it to false.
        PreferenceManager.getDefaultSharedPreferences(context).edit(commit = true) {
            putBoolean("autoLaunchedOnce", true)
        }
    }

    /**
     * Falls back to false when the preference has never been written. The traffic check below
     * follows the same rule with its own key.
     */
    fun showNewsCustomAction(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
            "autonews", false
        )
    }

    fun showTrafficCustomAction(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "autotraffic", false
            )
    }

    /**
     * ICON_UNDEFINED together with setCustomIconResId means the drawable resource supplies the
     * icon. No slots are set, unlike the seek and rating buttons.
     */
    fun createNewsCommandButton(context: Context): CommandButton {
        return CommandButton.Builder(CommandButton.ICON_UNDEFINED)
            .setSessionCommand(SessionCommand(MediaPlayerService.ACTION_NEWS_BUTTON, Bundle.EMPTY))
            .setDisplayName(context.getString(R.string.auto_news))
            .setCustomIconResId(R.drawable.ic_auto_news)
            .build()
    } // used to create the news custom command button

    fun createTrafficCommandButton(context: Context): CommandButton {
        return CommandButton.Builder(CommandButton.ICON_UNDEFINED)
            .setSessionCommand(SessionCommand(MediaPlayerService.ACTION_TRAFFIC_BUTTON, Bundle.EMPTY))
            .setDisplayName(context.getString(R.string.auto_traffic))
            .setCustomIconResId(R.drawable.traffic)
            .build()
    } // used to create the traffic custom command button

    fun createPlayerNextCommandButton(context: Context): CommandButton {
        return CommandButton.Builder(CommandButton.ICON_NEXT)
            .setSessionCommand(SessionCommand(MediaPlayerService.ACTION_NEXT, Bundle.EMPTY))
            .setDisplayName(context.getString(R.string.auto_action_next))
            .build()
    }  // used to create the next call button

    fun createPlayerPreviousCommandButton(context: Context): CommandButton {
        return CommandButton.Builder(CommandButton.ICON_PREVIOUS)
            .setSessionCommand(SessionCommand(MediaPlayerService.ACTION_PREV, Bundle.EMPTY))
            .setDisplayName(context.getString(R.string.auto_action_prev))
            .build()
    } // used to create the previous call button

    /**
     * The slots are given in order of preference, ending with overflow as the last choice.
     */
    fun createFastForwardCommandButton(context: Context): CommandButton {
        return CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD_10)
            .setSessionCommand(SessionCommand(MediaPlayerService.ACTION_FAST_FORWARD, Bundle.EMPTY))
            .setDisplayName(context.getString(R.string.auto_action_fast_fwd))
            .setSlots(CommandButton.SLOT_FORWARD, CommandButton.SLOT_FORWARD_SECONDARY, CommandButton.SLOT_OVERFLOW)
            .build()
    } // used to create the fast forward button

    /**
     * Shares the back slots with the thumbs-up button, so when both are offered they compete for
     * the same places.
     */
    fun createRewindCommandButton(context: Context): CommandButton {
        return CommandButton.Builder(CommandButton.ICON_SKIP_BACK_10)
            .setSessionCommand(SessionCommand(MediaPlayerService.ACTION_REWIND, Bundle.EMPTY))
            .setDisplayName(context.getString(R.string.auto_action_rewind))
            .setSlots(CommandButton.SLOT_BACK, CommandButton.SLOT_BACK_SECONDARY, CommandButton.SLOT_OVERFLOW)
            .build()
    } // used to create the rewind button

    /**
     * The button toggles. When the item is bookmarked, a press sends the disable action and the
     * heart is shown filled. Otherwise it sends the enable action with an unfilled heart. The
     * caller has to rebuild the button after the state changes for it to flip.
     */
    fun createBookmarkButton(context: Context, isBookmarked: Boolean): CommandButton {
        val customAction =
            if (isBookmarked) MediaPlayerService.ACTION_DISABLE_BOOKMARK
            else MediaPlayerService.ACTION_ENABLE_BOOKMARK
        val icon =
            if (isBookmarked) CommandButton.ICON_HEART_FILLED
            else CommandButton.ICON_HEART_UNFILLED

        return CommandButton.Builder(icon)
            .setSessionCommand(SessionCommand(customAction, Bundle.EMPTY))
            .setDisplayName(context.getString(R.string.auto_action_bookmark))
            .build()
    } // my favorites button

    /**
     * Only the icon depends on isSelected, and the same thumb-up command is sent in both states.
     */
    fun createThumbsUpButton(context: Context, isSelected: Boolean): CommandButton {
        val icon =
            if(isSelected) CommandButton.ICON_THUMB_UP_FILLED
            else CommandButton.ICON_THUMB_UP_UNFILLED
        return CommandButton.Builder(icon)
            .setSessionCommand(SessionCommand(MediaPlayerService.ACTION_THUMB_UP, Bundle.EMPTY))
            .setSlots(CommandButton.SLOT_BACK, CommandButton.SLOT_BACK_SECONDARY, CommandButton.SLOT_OVERFLOW)
            .setDisplayName(context.getString(R.string.auto_action_like))
            .build()
    } // like song button

    /**
     * Uses the forward slots, the same ones as fast forward, and like thumbs up it sends one
     * command whether selected or not.
     */
    fun createThumbsDownButton(context: Context, isSelected: Boolean): CommandButton {
        val icon =
            if(isSelected) CommandButton.ICON_THUMB_DOWN_FILLED
            else CommandButton.ICON_THUMB_DOWN_UNFILLED
        return CommandButton.Builder(icon)
            .setSessionCommand(SessionCommand(MediaPlayerService.ACTION_THUMB_DOWN, Bundle.EMPTY))
            .setSlots(CommandButton.SLOT_FORWARD, CommandButton.SLOT_FORWARD_SECONDARY, CommandButton.SLOT_OVERFLOW)
            .setDisplayName(context.getString(R.string.auto_action_dislike))
            .build()
    } // dislike song button

    /**
     * Builds eight playback and rating commands, plus news and traffic unless forMediaNotification
     * is true. With the default false, the list holds ten commands.
     */
    fun getAvailableCustomActionsForNotification(forMediaNotification: Boolean = false): MutableList<SessionCommand> {
        val sessionCommands = mutableListOf<SessionCommand>()
        sessionCommands.add(SessionCommand(MediaPlayerService.ACTION_NEXT, Bundle.EMPTY))
        sessionCommands.add(SessionCommand(MediaPlayerService.ACTION_PREV, Bundle.EMPTY))
        sessionCommands.add(SessionCommand(MediaPlayerService.ACTION_FAST_FORWARD, Bundle.EMPTY))
        sessionCommands.add(SessionCommand(MediaPlayerService.ACTION_REWIND, Bundle.EMPTY))
        sessionCommands.add(SessionCommand(MediaPlayerService.ACTION_THUMB_UP, Bundle.EMPTY))
        sessionCommands.add(SessionCommand(MediaPlayerService.ACTION_THUMB_DOWN, Bundle.EMPTY))
        sessionCommands.add(SessionCommand(MediaPlayerService.ACTION_ENABLE_BOOKMARK, Bundle.EMPTY))
        sessionCommands.add(SessionCommand(MediaPlayerService.ACTION_DISABLE_BOOKMARK, Bundle.EMPTY))
        if (!forMediaNotification) {
            sessionCommands.add(SessionCommand(MediaPlayerService.ACTION_NEWS_BUTTON, Bundle.EMPTY))
            sessionCommands.add(SessionCommand(MediaPlayerService.ACTION_TRAFFIC_BUTTON, Bundle.EMPTY))
        }
        return sessionCommands
    } // get predefined custom actions list

    fun randomFetchInterval(): Long {
        // until excludes the upper bound, so the result lies between 1000 and 2999 inclusive. It
        // can be 1000 but never 3000.
        return (1000 until 3000).random(Random.Default).toLong()
    }
}
