/*
 * Holds typed references to the views of the podcast_player layout so callers can reach them
 * without repeating id lookups. Both inflate overloads inflate R.layout.podcast_player and hand
 * its root to bind. bind resolves each view by id beneath that root and passes all results to the
 * private constructor in one call. Views typed @NonNull must be found, or bind throws a
 * NullPointerException naming the first missing id. Views typed @Nullable are stored as found,
 * possibly null. Every field is final and set once, so a binding reflects the view tree as it was
 * at bind time and is never refreshed.
 */
package de.garmemex.hitradioffh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.slider.Slider;

import de.garmemex.hitradioffh.R;

/**
 * Implements ViewBinding so generic code can take any binding and call getRoot(). Instances come
 * only from inflate or bind, because the constructor is private.
 */
public final class PodcastPlayerBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. bind casts the view it receives to
   * ConstraintLayout, so a root of any other type fails with a ClassCastException instead of
   * producing a binding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView arrowDownImageView;

  @NonNull
  public final View artistBottomBackground;

  @Nullable
  public final ImageSwitcher artistImageView;

  @Nullable
  public final ImageView artistImageViewFake;

  @NonNull
  public final View artistStatusBarBackground;

  @NonNull
  public final TextView artistTextViewPodcast;

  @NonNull
  public final View artistToolbarBackground;

  /**
   * Guidelines are ConstraintLayout helpers that other views are constrained to. Keeping
   * references lets code move those anchors at runtime, for example with setGuidelinePercent,
   * which shifts every view attached to them.
   */
  @Nullable
  public final Guideline autoIconsGuideLine;

  @Nullable
  public final Guideline autoIconsGuideLine1;

  @Nullable
  public final Guideline autoIconsGuideLine2;

  @NonNull
  public final ImageView autoModeImageView;

  @Nullable
  public final Guideline autoRecyclerGuideLine;

  @Nullable
  public final Guideline autoStationListEnd;

  @Nullable
  public final Guideline autoStationListStart;

  @NonNull
  public final View background;

  @Nullable
  public final Guideline endOfPodcastImageView;

  /**
   * A ConstraintLayout found by child lookup, so it is a descendant of the root and never the same
   * object as rootView.
   */
  @NonNull
  public final ConstraintLayout fullScreenPlayer;

  @Nullable
  public final Guideline fullplayerQuarterGuideline;

  @NonNull
  public final Guideline fullplayerStartGuideline;

  @Nullable
  public final Guideline fullscreenPlayerEndText;

  @NonNull
  public final Guideline fullscreenPlayerStartText;

  @NonNull
  public final Guideline guideline10;

  @Nullable
  public final Guideline guideline11;

  @NonNull
  public final Guideline guideline5;

  @Nullable
  public final Guideline guideline7;

  @NonNull
  public final Guideline guideline9;

  @Nullable
  public final Guideline headerIcon1;

  @Nullable
  public final Guideline headerIcon2;

  @Nullable
  public final Guideline headerIcon3;

  @Nullable
  public final Guideline headerIcon4;

  @Nullable
  public final Guideline headerIcon5;

  @NonNull
  public final ImageView infoButton;

  @NonNull
  public final MediaRouteButton mediaRouteButton;

  @Nullable
  public final Guideline motionGuideline;

  @Nullable
  public final Guideline motionGuidelinePodcast;

  @NonNull
  public final ImageView overflowImageView;

  @NonNull
  public final View overflowInvisibleButton;

  @NonNull
  public final View overflowTopView;

  /**
   * Typed as LottieAnimationView rather than ImageButton, so callers can control its animation
   * through the Lottie API directly.
   */
  @NonNull
  public final LottieAnimationView playButton;

  @Nullable
  public final Guideline playButtonGuideLine;

  @NonNull
  public final ImageButton playLeftButton;

  @NonNull
  public final ImageButton playRightButton;

  @NonNull
  public final Guideline playerControlsBottom;

  @NonNull
  public final Guideline playerControlsTop;

  /**
   * Same object as rootView: bind fills both from the single root it receives, so changes made
   * through either reference affect one layout.
   */
  @NonNull
  public final ConstraintLayout playerFragmentLayout;

  @NonNull
  public final ImageView playerHelpOverlay;

  @Nullable
  public final ImageView playlistImageView;

  @Nullable
  public final Guideline podCastImageGuideLine;

  @Nullable
  public final ImageView podCastImageView;

  /**
   * A MotionLayout, so when present it can run transitions between constraint sets. Like the other
   * nullable fields, it may be absent from the inflated tree.
   */
  @Nullable
  public final MotionLayout podcastItemLayout;

  @NonNull
  public final RecyclerView podcastItemList;

  @Nullable
  public final ImageView podcastMotionImageView;

  /**
   * Material Slider rather than a platform SeekBar, so listeners and value ranges use the Slider
   * API with float values.
   */
  @NonNull
  public final Slider podcastSeekBar;

  @NonNull
  public final TextView remainingTime;

  @Nullable
  public final View sleepTimerBackground;

  @NonNull
  public final TextView sleepTimerView;

  @Nullable
  public final Guideline startPlayerGuideline;

  @NonNull
  public final ImageView stationChooserImageView;

  @NonNull
  public final TextView stationTextViewPodcast;

  @NonNull
  public final ImageButton thumbsDownButton;

  @NonNull
  public final ImageButton thumbsUpButton;

  @NonNull
  public final Guideline topStartOfFullPlayer;

  @NonNull
  public final View topTapAreaForCollapsingToMiniPlayer;

  @NonNull
  public final TextView totalTime;

  /**
   * Optional ViewPager2. Code that sets an adapter on it must first check that the inflated tree
   * contains it.
   */
  @Nullable
  public final ViewPager2 viewPager;

  @NonNull
  public final ImageView votingNotificationIcon;

  @NonNull
  public final TextView votingNotificationText;

  @NonNull
  public final View votingNotificationView;

  private PodcastPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView arrowDownImageView, @NonNull View artistBottomBackground,
      @Nullable ImageSwitcher artistImageView, @Nullable ImageView artistImageViewFake,
      @NonNull View artistStatusBarBackground, @NonNull TextView artistTextViewPodcast,
      @NonNull View artistToolbarBackground, @Nullable Guideline autoIconsGuideLine,
      @Nullable Guideline autoIconsGuideLine1, @Nullable Guideline autoIconsGuideLine2,
      @NonNull ImageView autoModeImageView, @Nullable Guideline autoRecyclerGuideLine,
      @Nullable Guideline autoStationListEnd, @Nullable Guideline autoStationListStart,
      @NonNull View background, @Nullable Guideline endOfPodcastImageView,
      @NonNull ConstraintLayout fullScreenPlayer, @Nullable Guideline fullplayerQuarterGuideline,
      @NonNull Guideline fullplayerStartGuideline, @Nullable Guideline fullscreenPlayerEndText,
      @NonNull Guideline fullscreenPlayerStartText, @NonNull Guideline guideline10,
      @Nullable Guideline guideline11, @NonNull Guideline guideline5,
      @Nullable Guideline guideline7, @NonNull Guideline guideline9, @Nullable Guideline headerIcon1,
      @Nullable Guideline headerIcon2, @Nullable Guideline headerIcon3,
      @Nullable Guideline headerIcon4, @Nullable Guideline headerIcon5, @NonNull ImageView infoButton,
      @NonNull MediaRouteButton mediaRouteButton, @Nullable Guideline motionGuideline,
      @Nullable Guideline motionGuidelinePodcast, @NonNull ImageView overflowImageView,
      @NonNull View overflowInvisibleButton, @NonNull View overflowTopView,
      @NonNull LottieAnimationView playButton, @Nullable Guideline playButtonGuideLine,
      @NonNull ImageButton playLeftButton, @NonNull ImageButton playRightButton,
      @NonNull Guideline playerControlsBottom, @NonNull Guideline playerControlsTop,
      @NonNull ConstraintLayout playerFragmentLayout, @NonNull ImageView playerHelpOverlay,
      @Nullable ImageView playlistImageView, @Nullable Guideline podCastImageGuideLine,
      @Nullable ImageView podCastImageView, @Nullable MotionLayout podcastItemLayout,
      @NonNull RecyclerView podcastItemList, @Nullable ImageView podcastMotionImageView,
      @NonNull Slider podcastSeekBar, @NonNull TextView remainingTime,
      @Nullable View sleepTimerBackground, @NonNull TextView sleepTimerView,
      @Nullable Guideline startPlayerGuideline, @NonNull ImageView stationChooserImageView,
      @NonNull TextView stationTextViewPodcast, @NonNull ImageButton thumbsDownButton,
      @NonNull ImageButton thumbsUpButton, @NonNull Guideline topStartOfFullPlayer,
      @NonNull View topTapAreaForCollapsingToMiniPlayer, @NonNull TextView totalTime,
      @Nullable ViewPager2 viewPager, @NonNull ImageView votingNotificationIcon,
      @NonNull TextView votingNotificationText, @NonNull View votingNotificationView) {
    this.rootView = rootView;
    this.arrowDownImageView = arrowDownImageView;
    this.artistBottomBackground = artistBottomBackground;
    this.artistImageView = artistImageView;
    this.artistImageViewFake = artistImageViewFake;
    this.artistStatusBarBackground = artistStatusBarBackground;
    this.artistTextViewPodcast = artistTextViewPodcast;
    this.artistToolbarBackground = artistToolbarBackground;
    this.autoIconsGuideLine = autoIconsGuideLine;
    this.autoIconsGuideLine1 = autoIconsGuideLine1;
    this.autoIconsGuideLine2 = autoIconsGuideLine2;
    this.autoModeImageView = autoModeImageView;
    this.autoRecyclerGuideLine = autoRecyclerGuideLine;
    this.autoStationListEnd = autoStationListEnd;
    this.autoStationListStart = autoStationListStart;
    this.background = background;
    this.endOfPodcastImageView = endOfPodcastImageView;
    this.fullScreenPlayer = fullScreenPlayer;
    this.fullplayerQuarterGuideline = fullplayerQuarterGuideline;
    this.fullplayerStartGuideline = fullplayerStartGuideline;
    this.fullscreenPlayerEndText = fullscreenPlayerEndText;
    this.fullscreenPlayerStartText = fullscreenPlayerStartText;
    this.guideline10 = guideline10;
    this.guideline11 = guideline11;
    this.guideline5 = guideline5;
    this.guideline7 = guideline7;
    this.guideline9 = guideline9;
    this.headerIcon1 = headerIcon1;
    this.headerIcon2 = headerIcon2;
    this.headerIcon3 = headerIcon3;
    this.headerIcon4 = headerIcon4;
    this.headerIcon5 = headerIcon5;
    this.infoButton = infoButton;
    this.mediaRouteButton = mediaRouteButton;
    this.motionGuideline = motionGuideline;
    this.motionGuidelinePodcast = motionGuidelinePodcast;
    this.overflowImageView = overflowImageView;
    this.overflowInvisibleButton = overflowInvisibleButton;
    this.overflowTopView = overflowTopView;
    this.playButton = playButton;
    this.playButtonGuideLine = playButtonGuideLine;
    this.playLeftButton = playLeftButton;
    this.playRightButton = playRightButton;
    this.playerControlsBottom = playerControlsBottom;
    this.playerControlsTop = playerControlsTop;
    this.playerFragmentLayout = playerFragmentLayout;
    this.playerHelpOverlay = playerHelpOverlay;
    this.playlistImageView = playlistImageView;
    this.podCastImageGuideLine = podCastImageGuideLine;
    this.podCastImageView = podCastImageView;
    this.podcastItemLayout = podcastItemLayout;
    this.podcastItemList = podcastItemList;
    this.podcastMotionImageView = podcastMotionImageView;
    this.podcastSeekBar = podcastSeekBar;
    this.remainingTime = remainingTime;
    this.sleepTimerBackground = sleepTimerBackground;
    this.sleepTimerView = sleepTimerView;
    this.startPlayerGuideline = startPlayerGuideline;
    this.stationChooserImageView = stationChooserImageView;
    this.stationTextViewPodcast = stationTextViewPodcast;
    this.thumbsDownButton = thumbsDownButton;
    this.thumbsUpButton = thumbsUpButton;
    this.topStartOfFullPlayer = topStartOfFullPlayer;
    this.topTapAreaForCollapsingToMiniPlayer = topTapAreaForCollapsingToMiniPlayer;
    this.totalTime = totalTime;
    this.viewPager = viewPager;
    this.votingNotificationIcon = votingNotificationIcon;
    this.votingNotificationText = votingNotificationText;
    this.votingNotificationView = votingNotificationView;
  }

  /**
   * Returns the root that was given to bind. This is the same instance as playerFragmentLayout,
   * typed as ConstraintLayout to satisfy the covariant ViewBinding override.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout parameters declared on the XML root are not resolved
   * against any container, and the view stays detached. The caller must add getRoot() to a
   * hierarchy.
   */
  @NonNull
  public static PodcastPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Uses parent's layout parameters for the root when parent is given, and attaches by hand only
   * when attachToParent is true.
   */
  @NonNull
  public static PodcastPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout's own root and not
    // parent. If inflate attached, it would return parent, and bind would then search beneath
    // parent and try to cast it to ConstraintLayout.
    View root = inflater.inflate(R.layout.podcast_player, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attachment, so if a required view is missing the exception is thrown
    // while the root is already a child of parent.
    return bind(root);
  }

  /**
   * Resolves ids in a fixed order, and the first required view that is absent ends the search. The
   * method throws instead of returning a partial binding. rootView must be the layout's own root,
   * because lookups only search beneath it.
   */
  @NonNull
  public static PodcastPlayerBinding bind(@NonNull View rootView) {
    // Tracks the id being resolved. It is assigned before every lookup, so after a break it names
    // exactly the view that was missing.
    int id;
    // Labeled block: every break jumps to the error path after the block, while a full pass
    // returns from inside it. The code after the block therefore runs only on failure.
    missingId: {
      id = R.id.arrowDownImageView;
      // findChildViewById searches the descendants of rootView, not rootView itself, and gives
      // null when no match exists.
      ImageView arrowDownImageView = ViewBindings.findChildViewById(rootView, id);
      if (arrowDownImageView == null) {
        // For example, if this view is missing, id still equals R.id.arrowDownImageView, and the
        // message produced after the block names that id.
        break missingId;
      }

      id = R.id.artistBottomBackground;
      View artistBottomBackground = ViewBindings.findChildViewById(rootView, id);
      if (artistBottomBackground == null) {
        break missingId;
      }

      id = R.id.artistImageView;
      // No null check follows, because artistImageView is optional. A null result goes to the
      // constructor unchanged, while later required lookups keep going.
      ImageSwitcher artistImageView = ViewBindings.findChildViewById(rootView, id);

      id = R.id.artistImageViewFake;
      ImageView artistImageViewFake = ViewBindings.findChildViewById(rootView, id);

      id = R.id.artistStatusBarBackground;
      View artistStatusBarBackground = ViewBindings.findChildViewById(rootView, id);
      if (artistStatusBarBackground == null) {
        break missingId;
      }

      id = R.id.artistTextViewPodcast;
      TextView artistTextViewPodcast = ViewBindings.findChildViewById(rootView, id);
      if (artistTextViewPodcast == null) {
        break missingId;
      }

      id = R.id.artistToolbarBackground;
      View artistToolbarBackground = ViewBindings.findChildViewById(rootView, id);
      if (artistToolbarBackground == null) {
        break missingId;
      }

      // The auto* guidelines are optional, so none of them can stop the binding. Only the checked
      // lookups in between can.
      id = R.id.autoIconsGuideLine;
      Guideline autoIconsGuideLine = ViewBindings.findChildViewById(rootView, id);

      id = R.id.autoIconsGuideLine1;
      Guideline autoIconsGuideLine1 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.autoIconsGuideLine2;
      Guideline autoIconsGuideLine2 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.autoModeImageView;
      ImageView autoModeImageView = ViewBindings.findChildViewById(rootView, id);
      if (autoModeImageView == null) {
        break missingId;
      }

      id = R.id.autoRecyclerGuideLine;
      Guideline autoRecyclerGuideLine = ViewBindings.findChildViewById(rootView, id);

      id = R.id.autoStationListEnd;
      Guideline autoStationListEnd = ViewBindings.findChildViewById(rootView, id);

      id = R.id.autoStationListStart;
      Guideline autoStationListStart = ViewBindings.findChildViewById(rootView, id);

      id = R.id.background;
      View background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.endOfPodcastImageView;
      Guideline endOfPodcastImageView = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fullScreenPlayer;
      // Found by lookup rather than cast, so a layout whose root carries this id would still fail
      // here, since the search skips the root.
      ConstraintLayout fullScreenPlayer = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenPlayer == null) {
        break missingId;
      }

      // Snake-case resource ids map to camel-case field names, here fullplayer_quarter_guideline
      // to fullplayerQuarterGuideline. Renaming the id in XML changes the R.id constant used here.
      id = R.id.fullplayer_quarter_guideline;
      Guideline fullplayerQuarterGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fullplayer_start_guideline;
      Guideline fullplayerStartGuideline = ViewBindings.findChildViewById(rootView, id);
      if (fullplayerStartGuideline == null) {
        break missingId;
      }

      id = R.id.fullscreen_player_end_text;
      Guideline fullscreenPlayerEndText = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fullscreen_player_start_text;
      Guideline fullscreenPlayerStartText = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenPlayerStartText == null) {
        break missingId;
      }

      id = R.id.guideline10;
      Guideline guideline10 = ViewBindings.findChildViewById(rootView, id);
      if (guideline10 == null) {
        break missingId;
      }

      id = R.id.guideline11;
      Guideline guideline11 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.guideline5;
      Guideline guideline5 = ViewBindings.findChildViewById(rootView, id);
      if (guideline5 == null) {
        break missingId;
      }

      id = R.id.guideline7;
      Guideline guideline7 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.guideline9;
      Guideline guideline9 = ViewBindings.findChildViewById(rootView, id);
      if (guideline9 == null) {
        break missingId;
      }

      id = R.id.headerIcon1;
      Guideline headerIcon1 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.headerIcon2;
      Guideline headerIcon2 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.headerIcon3;
      Guideline headerIcon3 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.headerIcon4;
      Guideline headerIcon4 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.headerIcon5;
      Guideline headerIcon5 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.infoButton;
      ImageView infoButton = ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.media_route_button;
      // The id is media_route_button while the field is mediaRouteButton. Searches for the field
      // name will not find the XML id.
      MediaRouteButton mediaRouteButton = ViewBindings.findChildViewById(rootView, id);
      if (mediaRouteButton == null) {
        break missingId;
      }

      id = R.id.motionGuideline;
      Guideline motionGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.motionGuidelinePodcast;
      Guideline motionGuidelinePodcast = ViewBindings.findChildViewById(rootView, id);

      id = R.id.overflowImageView;
      ImageView overflowImageView = ViewBindings.findChildViewById(rootView, id);
      if (overflowImageView == null) {
        break missingId;
      }

      id = R.id.overflowInvisibleButton;
      View overflowInvisibleButton = ViewBindings.findChildViewById(rootView, id);
      if (overflowInvisibleButton == null) {
        break missingId;
      }

      id = R.id.overflowTopView;
      View overflowTopView = ViewBindings.findChildViewById(rootView, id);
      if (overflowTopView == null) {
        break missingId;
      }

      id = R.id.playButton;
      LottieAnimationView playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.playButtonGuideLine;
      Guideline playButtonGuideLine = ViewBindings.findChildViewById(rootView, id);

      id = R.id.playLeftButton;
      ImageButton playLeftButton = ViewBindings.findChildViewById(rootView, id);
      if (playLeftButton == null) {
        break missingId;
      }

      id = R.id.playRightButton;
      ImageButton playRightButton = ViewBindings.findChildViewById(rootView, id);
      if (playRightButton == null) {
        break missingId;
      }

      id = R.id.player_controls_bottom;
      Guideline playerControlsBottom = ViewBindings.findChildViewById(rootView, id);
      if (playerControlsBottom == null) {
        break missingId;
      }

      id = R.id.player_controls_top;
      Guideline playerControlsTop = ViewBindings.findChildViewById(rootView, id);
      if (playerControlsTop == null) {
        break missingId;
      }

      // The root itself serves as playerFragmentLayout and is taken by cast instead of lookup,
      // because the search covers only descendants. id is not updated here, so a wrong root type
      // surfaces as a ClassCastException at this line, outside the missingId path. That only
      // happens if every earlier required view was found.
      ConstraintLayout playerFragmentLayout = (ConstraintLayout) rootView;

      id = R.id.playerHelpOverlay;
      ImageView playerHelpOverlay = ViewBindings.findChildViewById(rootView, id);
      if (playerHelpOverlay == null) {
        break missingId;
      }

      id = R.id.playlistImageView;
      ImageView playlistImageView = ViewBindings.findChildViewById(rootView, id);

      id = R.id.podCastImageGuideLine;
      Guideline podCastImageGuideLine = ViewBindings.findChildViewById(rootView, id);

      id = R.id.podCastImageView;
      ImageView podCastImageView = ViewBindings.findChildViewById(rootView, id);

      id = R.id.podcastItemLayout;
      MotionLayout podcastItemLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.podcastItemList;
      // Required list. An adapter and layout manager must still be set by the caller, because
      // binding only locates the view.
      RecyclerView podcastItemList = ViewBindings.findChildViewById(rootView, id);
      if (podcastItemList == null) {
        break missingId;
      }

      id = R.id.podcastMotionImageView;
      ImageView podcastMotionImageView = ViewBindings.findChildViewById(rootView, id);

      id = R.id.podcastSeekBar;
      // Required: without the seek slider, binding fails here before any later lookup runs.
      Slider podcastSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (podcastSeekBar == null) {
        break missingId;
      }

      id = R.id.remainingTime;
      TextView remainingTime = ViewBindings.findChildViewById(rootView, id);
      if (remainingTime == null) {
        break missingId;
      }

      id = R.id.sleepTimerBackground;
      View sleepTimerBackground = ViewBindings.findChildViewById(rootView, id);

      id = R.id.sleepTimerView;
      TextView sleepTimerView = ViewBindings.findChildViewById(rootView, id);
      if (sleepTimerView == null) {
        break missingId;
      }

      id = R.id.start_player_guideline;
      Guideline startPlayerGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.stationChooserImageView;
      ImageView stationChooserImageView = ViewBindings.findChildViewById(rootView, id);
      if (stationChooserImageView == null) {
        break missingId;
      }

      id = R.id.stationTextViewPodcast;
      TextView stationTextViewPodcast = ViewBindings.findChildViewById(rootView, id);
      if (stationTextViewPodcast == null) {
        break missingId;
      }

      id = R.id.thumbsDownButton;
      ImageButton thumbsDownButton = ViewBindings.findChildViewById(rootView, id);
      if (thumbsDownButton == null) {
        break missingId;
      }

      id = R.id.thumbsUpButton;
      ImageButton thumbsUpButton = ViewBindings.findChildViewById(rootView, id);
      if (thumbsUpButton == null) {
        break missingId;
      }

      id = R.id.topStartOfFullPlayer;
      Guideline topStartOfFullPlayer = ViewBindings.findChildViewById(rootView, id);
      if (topStartOfFullPlayer == null) {
        break missingId;
      }

      id = R.id.topTapAreaForCollapsingToMiniPlayer;
      View topTapAreaForCollapsingToMiniPlayer = ViewBindings.findChildViewById(rootView, id);
      if (topTapAreaForCollapsingToMiniPlayer == null) {
        break missingId;
      }

      id = R.id.totalTime;
      TextView totalTime = ViewBindings.findChildViewById(rootView, id);
      if (totalTime == null) {
        break missingId;
      }

      id = R.id.viewPager;
      // Optional pager. Its absence does not affect the required lookups that follow.
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);

      id = R.id.votingNotificationIcon;
      ImageView votingNotificationIcon = ViewBindings.findChildViewById(rootView, id);
      if (votingNotificationIcon == null) {
        break missingId;
      }

      id = R.id.votingNotificationText;
      TextView votingNotificationText = ViewBindings.findChildViewById(rootView, id);
      if (votingNotificationText == null) {
        break missingId;
      }

      id = R.id.votingNotificationView;
      // Last lookup. If it fails, the message names votingNotificationView.
      View votingNotificationView = ViewBindings.findChildViewById(rootView, id);
      if (votingNotificationView == null) {
        break missingId;
      }

      // Reached only when every required lookup succeeded. Arguments must follow the constructor's
      // parameter order exactly, because many share a type: swapping guideline10 and guideline5
      // would still compile but bind each field to the other view.
      return new PodcastPlayerBinding((ConstraintLayout) rootView, arrowDownImageView,
          artistBottomBackground, artistImageView, artistImageViewFake, artistStatusBarBackground,
          artistTextViewPodcast, artistToolbarBackground, autoIconsGuideLine, autoIconsGuideLine1,
          autoIconsGuideLine2, autoModeImageView, autoRecyclerGuideLine, autoStationListEnd,
          autoStationListStart, background, endOfPodcastImageView, fullScreenPlayer,
          fullplayerQuarterGuideline, fullplayerStartGuideline, fullscreenPlayerEndText,
          fullscreenPlayerStartText, guideline10, guideline11, guideline5, guideline7, guideline9,
          headerIcon1, headerIcon2, headerIcon3, headerIcon4, headerIcon5, infoButton,
          mediaRouteButton, motionGuideline, motionGuidelinePodcast, overflowImageView,
          overflowInvisibleButton, overflowTopView, playButton, playButtonGuideLine, playLeftButton,
          playRightButton, playerControlsBottom, playerControlsTop, playerFragmentLayout,
          playerHelpOverlay, playlistImageView, podCastImageGuideLine, podCastImageView,
          podcastItemLayout, podcastItemList, podcastMotionImageView, podcastSeekBar, remainingTime,
          sleepTimerBackground, sleepTimerView, startPlayerGuideline, stationChooserImageView,
          stationTextViewPodcast, thumbsDownButton, thumbsUpButton, topStartOfFullPlayer,
          topTapAreaForCollapsingToMiniPlayer, totalTime, viewPager, votingNotificationIcon,
          votingNotificationText, votingNotificationView);
    }
    // Turns the numeric id into its resource name for the message. A missing totalTime, for
    // example, yields a name of the form package:id/totalTime, which points straight at the layout
    // entry.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown rather than returning null, so no caller ever receives a binding whose required
    // fields are unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
