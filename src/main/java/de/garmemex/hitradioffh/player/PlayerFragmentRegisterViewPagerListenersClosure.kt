/*
 * Turns page changes in the player's carousel into playback changes, and tints the screen while a
 * page is being dragged. onPageSelected reads the current queue position from the fragment's view
 * model. It then hands off to a posted runnable while the web view covers the pager, switches the
 * podcast episode, or switches the station with tracking and web view launch. onPageScrolled
 * blends the gradient background between the dragged station's start color and its neighbor's,
 * fading the artist layers as it goes. onPageSelected reads the fragment's
 * isViewPagerScrolledProgrammatically flag to tell a move made by code from a swipe, and leaves it
 * false on every path except the early returns and the web view hand-off.
 */
package de.garmemex.hitradioffh.player

import android.animation.ArgbEvaluator
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.preference.PreferenceManager
import android.support.v4.media.session.MediaControllerCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.slider.Slider

import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionType
import de.infonline.lib.IOLViewEvent
import de.infonline.lib.IOLWebView
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.chromecast.isConnected
import de.garmemex.hitradioffh.misc.IgnoranceConstraintLayout
import de.garmemex.hitradioffh.tracking.Direction
import de.garmemex.hitradioffh.tracking.trackWebradioSwipe

import timber.log.Timber

/**
 * Holds no state of its own: every read and write goes through fields and views of playerFragment,
 * so it must be registered only while the fragment has a view, since requireView throws otherwise.
 */
class PlayerFragmentRegisterViewPagerListenersClosure(internal val playerFragment: PlayerFragment) :
    ViewPager2.OnPageChangeCallback() {
    /**
     * rawPosition is the pager's adapter position, which the station path converts to a station
     * list index before comparing it with the queue position; the podcast path compares it
     * directly.
     */
    override fun onPageSelected(rawPosition: Int) {
        Timber.d("onPageSelected: rawPosition $rawPosition isViewPagerScrolledProgrammatically ${playerFragment.isViewPagerScrolledProgrammatically}")
        Timber.d("onPageSelected: isKeyboardShowing ${playerFragment.isKeyboardShowing}")

        // Stops here only when the inflated layout has no pager with this id.
        if (playerFragment.requireView().findViewById<ViewPager2>(R.id.viewPager) == null) return
        // in video mode the carousel shows the videos on the cast device, not the stations
        if (playerFragment.isInChromecastVideoMode) return

        // the live controller is media3's: the queue position its compat queue carried is the repository's
        val currentQueuePosition = (if (playerFragment.isInPodcastMode) playerFragment.playerFragmentViewModel.getCurrentPodcastPos()
            else playerFragment.playerFragmentViewModel.getCurrentStationPosition())?.toLong()

        // webview visible and user input disabled: hand over the current queue position to a posted runnable
        if (playerFragment.requireView().findViewById<IgnoranceConstraintLayout>(R.id.webViewLayout).isVisible && !playerFragment.requireView().findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled && !playerFragment.isViewPagerScrolledProgrammatically) {
            // A null queue position becomes 0, so the posted runnable always receives a number.
            val oldPosition =
                currentQueuePosition ?: 0L
            // post defers the runnable until after this callback returns, so it runs once the
            // pager has finished settling on the new page.
            playerFragment.requireView().findViewById<ViewPager2>(R.id.viewPager)
                .post(PlayerFragmentRegisterViewPagerListenersOnPageSelectedClosure1x1(playerFragment, oldPosition))

            return
        }

        // Podcast path: it never touches station metadata, ads or tracking, and always returns
        // before the station code below.
        if (playerFragment.isInPodcastMode) {
            val episodesToShow = playerFragment.playerFragmentViewModel.viewState.value?.podcastEvent?.podcasts
            val episodesToShowSize = episodesToShow?.size

            Timber.d("onPageSelected: isInPodcastMode true")
            Timber.d("onPageSelected: viewPager.adapter is StationAdapter ${playerFragment.requireView().findViewById<ViewPager2>(R.id.viewPager).adapter is StationAdapter}")
            Timber.d("onPageSelected: podcasts.size $episodesToShowSize")

            // Only an empty list stops here; when the view state or its podcast event is null the
            // size is null, and the episode change below still runs.
            if (episodesToShowSize == 0) {
                // podcast mode, but no episodes to display
                // just remove the viewpager flag and return
                playerFragment.isViewPagerScrolledProgrammatically = false
                return
            }

            // Clears the old episode's progress first, so the remaining time and slider show zero
            // until the new episode reports its own time.
            playerFragment.requireView().findViewById<TextView>(R.id.remainingTime)?.text = ""
            playerFragment.requireView().findViewById<Slider>(R.id.podcastSeekBar).value = 0.0f
            // the cast device's time is of the episode before until it tells what it plays now
            if (playerFragment.playerFragmentViewModel.chromeCastState.value.isConnected()) playerFragment.playerFragmentViewModel.tellChromeCastToStopUpdateTime(true)
            // The view model learns the new episode before the skip, so skipToQueueItem(null) acts
            // on the episode chosen here.
            playerFragment.playerFragmentViewModel.onChangeCurrentPodcast(rawPosition)

            val oldPosition =
                currentQueuePosition ?: 0L
            Timber.d("onPageSelected: oldPosition $oldPosition rawPosition $rawPosition")

            // Example: queue position 2 and rawPosition 3 skip; a page selection that matches the
            // playing episode, such as 2 and 2, only refreshes the UI.
            if (oldPosition.toInt() != rawPosition) {
                Timber.d("onPageSelected: podcast mode and skip to $rawPosition")
                playerFragment.skipToQueueItem(null)
            }

            // remove the viewpager flag
            playerFragment.isViewPagerScrolledProgrammatically = false

            // end podcast mode here
            return
        }

        // reset song metadata and like state
        playerFragment.resetSongMetaAndLike()

        // hide AdsWizz ad
        Timber.d("onPageSelected: hideAdsWizzAd() 1")
        // Runs for every station page change, including ones made by code, before the queue
        // position is compared.
        playerFragment.hideAdsWizzAd()

        // change current station
        Timber.d("onPageSelected: rawPosition $rawPosition")
        Timber.d("onPageSelected: Media Queue: $currentQueuePosition")
        Timber.d("onPageSelected: isViewPagerScrolledProgrammatically ${playerFragment.isViewPagerScrolledProgrammatically}")
        val viewPager = playerFragment.requireView().findViewById<ViewPager2>(R.id.viewPager)
        val stationAdapter = (viewPager.adapter as StationAdapter)
        // The adapter's item positions and the station list's indexes can differ, so everything
        // below that indexes stations or compares with the queue uses positionStationListIndex.
        val positionStationListIndex = stationAdapter.convertCurrentItemToStationListPosition(rawPosition)
        Timber.d("onPageSelected: position $positionStationListIndex stations.size ${stationAdapter.stations.size}")
        Timber.d("onPageSelected: station key based on argument ${stationAdapter.stations.getOrNull(positionStationListIndex)?.key}")
        // Posted rather than run inline so it executes after this callback, whichever branch below
        // returns early.
        playerFragment.requireView().findViewById<ViewPager2>(R.id.viewPager).post(
            PlayerFragmentRegisterViewPagerListenersOnPageSelectedClosure1x4(playerFragment, stationAdapter, positionStationListIndex)
        )

        // load station in service
        val stations = stationAdapter.stations

        // A move by code to a station other than the playing one only clears the flag; no station
        // change, tracking or queue skip happens for it.
        if (playerFragment.isViewPagerScrolledProgrammatically && positionStationListIndex.toLong() != currentQueuePosition
        ) {
            Timber.d("onPageSelected: isViewPagerScrolledProgrammatically true position $positionStationListIndex queue ${currentQueuePosition}")
            Timber.d("onPageSelected: set isViewPagerScrolledProgrammatically to false")
            // Stores the inverse of the web view's current visibility, so a visible web view
            // records false here.
            playerFragment.lastWebViewWasVisible = !(playerFragment.requireView().findViewById<IgnoranceConstraintLayout>(R.id.webViewLayout).isVisible)
            playerFragment.isViewPagerScrolledProgrammatically = false
            return
        } else if (playerFragment.isViewPagerScrolledProgrammatically && positionStationListIndex.toLong() == currentQueuePosition
        ) {
            // position equals the current queue item: reset the flag and change the station
            Timber.d("onPageSelected: set isViewPagerScrolledProgrammatically to false")
            // Clearing the flag before the check at the third branch keeps that branch from also
            // running, since it needs a different position anyway.
            playerFragment.isViewPagerScrolledProgrammatically = false

            val stationKey = stations[positionStationListIndex].key
            Timber.d("onPageSelected: isViewPagerScrolledProgrammatically onChangeCurrentStation $stationKey")
            // isFromSkip is cleared only on this path; the swipe path below leaves it unchanged.
            playerFragment.isFromSkip = false
            playerFragment.playerFragmentViewModel.onChangeCurrentStation(stationKey)
        }

        // Reached for a swipe, or for a code move whose flag was already cleared above; a code
        // move to a different station returned earlier.
        if (!playerFragment.isViewPagerScrolledProgrammatically && positionStationListIndex.toLong() != currentQueuePosition
        ) {
            // load the next item in the media service queue
            Timber.d("onPageSelected:second skipToQueueItem($positionStationListIndex)")
                playerFragment.lastWebViewWasVisible = !(playerFragment.requireView()
                    .findViewById<IgnoranceConstraintLayout>(R.id.webViewLayout).isVisible)

            if (playerFragment.firebaseAnalytics != null) {
                // With no queue position, lastIndex is -1, the name is empty and every swipe
                // counts as LEFT; with queue 2, a move to 3 is LEFT and a move to 1 is RIGHT.
                val lastIndex = currentQueuePosition?.toInt() ?: -1
                val lastStationName = stations.getOrNull(lastIndex)?.name ?: ""
                val direction = if (lastIndex < positionStationListIndex) {
                    Direction.LEFT
                } else {
                    Direction.RIGHT
                }

                // Tracking runs only when firebaseAnalytics is set, but the tracker itself comes
                // from the App instance.
                trackWebradioSwipe(
                    (playerFragment.requireActivity().application as de.garmemex.hitradioffh.App).tracker,
                    direction,
                    lastStationName
                )
            }

            // The view model changes station before the web view and IAM steps, and the queue skip
            // comes last at the end of this branch.
            val stationKey = stations[positionStationListIndex].key
            Timber.d("onPageSelected: not isViewPagerScrolledProgrammatically onChangeCurrentStation $stationKey")
            playerFragment.playerFragmentViewModel.onChangeCurrentStation(stationKey)

            if (!playerFragment.isInPodcastMode) {
                val stationAdapter =
                    playerFragment.requireView().findViewById<ViewPager2>(R.id.viewPager).adapter
                if (stationAdapter is StationAdapter) {
                    // trigger webview launch if needed

                    val station = stations[positionStationListIndex]

                    if (station != null) {
                        // A launch URL opens only when non-blank, different from the URL the web
                        // view already shows, and while playback is running, so re-selecting the
                        // same station does not reload the page.
                        if (station.launch.isNotBlank() && station.launch != playerFragment.requireView()
                                .findViewById<IOLWebView>(R.id.webView).url
                        ) {
                            if (playerFragment.isPlaying()) {
                                Timber.d("onPageSelected: launchUrl ${station.launch}")
                                playerFragment.playerFragmentViewModel.onChangeWebView(station.launch)
                            }
                        }
                    }
                }
            }

            // IAM tracking of station info
            if (playerFragment.isPlaying()) {
                // The IAM view event is logged only while playing; a preference that is missing
                // gives an empty name.
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                    playerFragment.requireActivity()
                )

                val infoName = sharedPreferences.getString(if (playerFragment.isInPodcastMode) "startAudio" else "startStream", "")
                IOLSession.getSessionForType(
                    IOLSessionType.SZM
                )
                    .logEvent(
                        IOLViewEvent(
                            IOLViewEvent.IOLViewEventType.Appeared,
                            infoName,
                            ""
                        )
                    )
            }

            // Skips by station key, unlike the podcast path, which skips with null after setting
            // the episode in the view model.
            playerFragment.skipToQueueItem(stations[positionStationListIndex].key)
        }
    }

    /**
     * position is the page to the left of the visible gap and positionOffset runs from 0 to 1
     * toward the page after it; in podcast mode, with another adapter or with the web view shown,
     * nothing changes.
     */
    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        Timber.d("onPageScrolled: position $position positionOffset: $positionOffset")

        if (playerFragment.requireView().findViewById<ViewPager2>(R.id.viewPager) == null) return

        if (playerFragment.isInPodcastMode) {
            Timber.d("onPageScrolled: isInPodcastMode")

            // don't interact with the background in podcast mode
            return
        }

        val stationAdapter = playerFragment.requireView().findViewById<ViewPager2>(R.id.viewPager)
            .adapter

        if (!(stationAdapter is StationAdapter)) {
            // adapter is not a StationAdapter, colors are not changed
            Timber.d("onPageScrolled: isInPodcastMode")
            return
        }

        // Converted to the station list index, so color lookups and the album check use station
        // indexes, not adapter positions.
        val stationPosition = stationAdapter.convertCurrentItemToStationListPosition(position)

        if (playerFragment.requireView()
                .findViewById<IgnoranceConstraintLayout>(R.id.webViewLayout).isVisible
        ) {
            // exit here if the webview is visible
            Timber.d("onPageScrolled: webViewLayout.isVisible ${playerFragment.requireView().findViewById<IgnoranceConstraintLayout>(R.id.webViewLayout)
                .isVisible}")
            return
        }

        val backgroundDrawable =
            playerFragment.requireView().findViewById<View>(R.id.background).background

        if (backgroundDrawable !is GradientDrawable) {
            // exit here if the background is not a gradient drawable
            Timber.d("onPageScrolled: webViewLayout.isVisible ${playerFragment.requireView().findViewById<IgnoranceConstraintLayout>(R.id.webViewLayout)
                .isVisible}")
            return
        }

        // the webViewLayout is not visible and the background view is a gradient drawable

        val isMoveToTheLeft = stationPosition < stationAdapter.convertCurrentItemToStationListPosition(
            playerFragment.requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem
        )
        // Left means the scrolled position lies before the settled current item, that is, the user
        // is dragging toward the previous page.
        Timber.d("onPageScrolled: isMoveToTheLeft $isMoveToTheLeft")
        // Wraps at the end: with 5 stations, index 4 pairs with index 0.
        val nextStationPosition = if (stationPosition + 1 >= stationAdapter.stations.size) 0 else stationPosition + 1
        // Fades symmetrically: dragging from page 3 to 4 gives position 3, offset 0.25 and alpha
        // 0.75; dragging from 3 to 2 gives position 2, offset 0.75 and alpha 0.75.
        val artistAlpha = if (isMoveToTheLeft) positionOffset else 1 - positionOffset

        Timber.d("onPageScrolled: artistAlpha=$artistAlpha")

        val isArtistImageViewVisible = playerFragment.requireView().findViewById<View>(R.id.artistImageView).isVisible

        // The artist layers are touched only when the image is visible, and the sleep timer
        // background only when the timer text is also visible.
        if (isArtistImageViewVisible) {
            playerFragment.requireView().findViewById<View>(R.id.artistImageView).alpha =
                artistAlpha
            playerFragment.requireView().findViewById<View>(R.id.artistToolbarBackground).alpha =
                artistAlpha
            playerFragment.requireView().findViewById<View>(R.id.artistBottomBackground).alpha =
                artistAlpha
            playerFragment.requireView()
                .findViewById<FrameLayout>(R.id.artistCopyrightWrapper).alpha = artistAlpha
            playerFragment.requireView().findViewById<TextView>(R.id.artistCopyright).alpha =
                artistAlpha

            // change sleep timer background alpha if visible
            val sleepTimerView = playerFragment.requireView().findViewById<TextView>(R.id.sleepTimerView)
            if (sleepTimerView.isVisible) {
                playerFragment.requireView().findViewById<View>(R.id.sleepTimerBackground).alpha =
                    artistAlpha
            }
        }

        // change background colors

        val gradientBackgroundDrawable = playerFragment.requireView().findViewById<View>(R.id.background).background as GradientDrawable

        // Each station's color list is read at indexes 0 and 1 as start and end colors, so it
        // needs at least two entries parsable by Color.parseColor.
        var startColorString = stationAdapter.stations[stationPosition].color[0]

        Timber.d("onPageScrolled: stationStartColorString1=$startColorString")

        var stationEndColorString = stationAdapter.stations[stationPosition].color[1]

        Timber.d("onPageScrolled: stationEndColorString=$stationEndColorString")

        val coverStartColorString = playerFragment.playerFragmentViewModel.viewState.value?.currentEventMetadata?.images?.coverStartColor
        Timber.d("onPageScrolled: coverStartColorString=$coverStartColorString")
        val coverEndColorString = playerFragment.playerFragmentViewModel.viewState.value?.currentEventMetadata?.images?.coverEndColor
        Timber.d("onPageScrolled: coverEndColorString=$coverEndColorString")

        // _albumPosition marks the station whose cover colors may replace its own; both cover
        // colors must be non-blank for either to be used.
        val isCurrentAlbumPosition = stationAdapter._albumPosition == stationPosition

        val isNextAlbumPosition = stationAdapter._albumPosition == nextStationPosition

        var nextStartColorString = stationAdapter.stations[nextStationPosition].color[0]

        // The current start and end colors switch to the cover pair together, so the gradient
        // never mixes one cover color with one station color.
        if (isCurrentAlbumPosition && !coverStartColorString.isNullOrBlank() && !coverEndColorString.isNullOrBlank()) {
            startColorString = coverStartColorString
        }

        val startColor = Color.parseColor(startColorString)

        Timber.d("onPageScrolled: startColorString1=$startColorString")

        // When the neighbor is the album station, only its start color is taken from the cover,
        // because the end color is not interpolated.
        if (isNextAlbumPosition && !coverStartColorString.isNullOrBlank() && !coverEndColorString.isNullOrBlank()) {
            nextStartColorString = coverStartColorString
        }

        Timber.d("onPageScrolled: startColorString2=$nextStartColorString")

        val nextStartColor = Color.parseColor(nextStartColorString)

        if (isCurrentAlbumPosition && !coverStartColorString.isNullOrBlank() && !coverEndColorString.isNullOrBlank()) {
            stationEndColorString = coverEndColorString
        }

        Timber.d("onPageScrolled: endColorString=$stationEndColorString")
        val endColor = Color.parseColor(stationEndColorString)
        val evaluator = ArgbEvaluator()
        // At offset 0 the start equals the current station's start color and near 1 the
        // neighbor's; only the start color moves during a drag, while the end color stays the
        // current station's.
        var color = evaluator.evaluate(positionOffset, startColor, nextStartColor) as Int
        // darken the start color
        color = ColorUtils.blendARGB(color, Color.BLACK, 0.2f)
        // darken the end color
        val endColorDarker = ColorUtils.blendARGB(endColor, Color.BLACK, 0.2f)

        // Blending with black at 0.2 keeps 80% of each channel, so a full 0xFF channel becomes
        // 0xCC.
        gradientBackgroundDrawable.setColors(intArrayOf(color, endColorDarker))

        Timber.d("onPageScrolled: background $startColorString $nextStartColorString")

        // Sets the same drawable back on the background view after changing its colors.
        playerFragment.requireView().findViewById<View>(R.id.background).background = gradientBackgroundDrawable
    }
}
