/*
 * Holds typed references to the views of the player screen layout, so callers reach each one as a
 * field instead of searching by id. The inflate methods create the layout from
 * R.layout.fragment_player and pass its root to bind. bind looks up each id under that root and
 * stops at the first required view it cannot find, throwing a NullPointerException that names the
 * missing resource; otherwise it hands every reference to the private constructor. Required views
 * become non-null fields, while optional ones are stored exactly as found, null included. An
 * instance keeps nothing but these final references, so it is ready to use as soon as bind
 * returns.
 */
package de.garmemex.hitradioffh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.slider.Slider;

import de.garmemex.hitradioffh.R;
import de.garmemex.hitradioffh.menu.view.TabMenuLayout;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private;
 * that guarantees every non-null field was checked before the object existed. All fields are final
 * and set once, so a binding always describes the single view tree it was bound to. To use a newly
 * inflated tree, create a new binding rather than reusing an old one.
 */
public final class FragmentPlayerBinding implements ViewBinding {
  /**
   * The view passed to bind, returned unchanged by getRoot. bind casts it to ConstraintLayout, so
   * a root of any other class fails inside bind and no binding is ever created for it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Non-null fields were found by bind before construction, so reading them needs no null check.
   * The annotation itself checks nothing at run time; the guarantee comes only from the breaks in
   * bind.
   */
  @NonNull
  public final ImageView arrowDownImageView;

  /**
   * Nullable fields hold whatever bind's lookup returned, and bind never stops when one is absent.
   * Any code that uses such a field has to test it for null first, every time, since the binding
   * gives no other signal that the view was missing.
   */
  @Nullable
  public final ImageView arrowForwardImage;

  /**
   * Fields declared only as View give access to the plain View API; anything more specific needs a
   * cast by the caller, because bind checks only the id, not a subclass.
   */
  @NonNull
  public final View artistBottomBackground;

  @NonNull
  public final TextView artistCopyright;

  @NonNull
  public final FrameLayout artistCopyrightWrapper;

  @NonNull
  public final ImageSwitcher artistImageView;

  @NonNull
  public final ImageView artistImageViewFake;

  @NonNull
  public final View artistStatusBarBackground;

  @NonNull
  public final TextView artistTextView;

  @NonNull
  public final View artistToolbarBackground;

  /**
   * Guideline fields expose the ConstraintLayout guidelines from the layout. Their positions come
   * from the layout XML unless code changes them through these references.
   */
  @NonNull
  public final Guideline autoIconsGuideLine;

  @NonNull
  public final Guideline autoIconsGuideLine1;

  @NonNull
  public final Guideline autoIconsGuideLine2;

  @NonNull
  public final ImageView autoModeImageView;

  @NonNull
  public final View autoModeImageViewInvisible;

  @NonNull
  public final Guideline autoRecyclerGuideLine;

  @Nullable
  public final Guideline autoStationListEnd;

  @Nullable
  public final Guideline autoStationListStart;

  @NonNull
  public final View background;

  /**
   * When present this is a BottomNavigationView. A view of another class under this id would not
   * count as missing: the assignment in bind would throw ClassCastException instead.
   */
  @Nullable
  public final BottomNavigationView bottomTabView;

  @NonNull
  public final View bottomTapAreaForExpandingToFullPlayer;

  @Nullable
  public final ImageView dottedLine;

  /**
   * A nested ConstraintLayout looked up by id under the root. It is a different object from
   * rootView and playerFragmentLayout, which both refer to the root itself.
   */
  @NonNull
  public final ConstraintLayout fullScreenPlayer;

  @NonNull
  public final Guideline fullplayerStartGuideline;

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
  public final ImageButton heartButton;

  @NonNull
  public final MediaRouteButton mediaRouteButton;

  @NonNull
  public final ImageView miniPlayerAdswizzImage;

  @NonNull
  public final TextView miniPlayerArtist;

  @Nullable
  public final View miniPlayerBackground;

  @Nullable
  public final Guideline miniPlayerBottom;

  @NonNull
  public final ImageView miniPlayerCover;

  @NonNull
  public final LottieAnimationView miniPlayerPlayButton;

  @NonNull
  public final TextView miniPlayerStationName;

  @NonNull
  public final ImageButton miniPlayerThumbsDown;

  @NonNull
  public final ImageButton miniPlayerThumbsUp;

  @NonNull
  public final TextView miniPlayerTitle;

  @Nullable
  public final Guideline miniPlayerTop;

  @NonNull
  public final ImageView miniPlayerVotingIcon;

  @NonNull
  public final TextView miniPlayerVotingText;

  @NonNull
  public final View miniPlayerVotingView;

  @NonNull
  public final ImageView overflowImageView;

  @NonNull
  public final View overflowInvisibleButton;

  @NonNull
  public final View overflowTopView;

  @NonNull
  public final LottieAnimationView playButton;

  @NonNull
  public final Guideline playButtonGuideLine;

  @NonNull
  public final ImageButton playLeftButton;

  @NonNull
  public final ImageButton playRightButton;

  @NonNull
  public final Guideline playerControlsBottom;

  @Nullable
  public final Guideline playerControlsLine;

  @NonNull
  public final Guideline playerControlsTop;

  /**
   * Not looked up by id: bind stores the cast root here, so this field and getRoot() return the
   * same object, and any change made through one is seen through the other.
   */
  @NonNull
  public final ConstraintLayout playerFragmentLayout;

  @NonNull
  public final ImageView playerHelpOverlay;

  @NonNull
  public final ImageView playlistImageView;

  @NonNull
  public final Slider podcastSeekBar;

  @NonNull
  public final TextView remainingTime;

  @NonNull
  public final View sleepTimerBackground;

  @NonNull
  public final TextView sleepTimerView;

  @NonNull
  public final TextView songTitleTextView;

  @Nullable
  public final Guideline startPlayerGuideline;

  @NonNull
  public final ImageView stationChooserImageView;

  @NonNull
  public final TextView stationNameTextView;

  @Nullable
  public final View tabMenuBg;

  @Nullable
  public final Guideline tabMenuDivider;

  @Nullable
  public final Guideline tabMenuEnd;

  @Nullable
  public final Guideline tabMenuIcons;

  /**
   * Declared with the app's own TabMenuLayout type; like the other nullable fields it is stored
   * even when bind found nothing.
   */
  @Nullable
  public final TabMenuLayout tabMenuLayout;

  @Nullable
  public final Guideline tabMenuText;

  @NonNull
  public final ImageButton thumbsDownButton;

  @NonNull
  public final ImageButton thumbsUpButton;

  @NonNull
  public final Guideline topStartOfFullPlayer;

  @NonNull
  public final View topTapAreaForCollapsingToMiniPlayer;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final View viewPagerOverlay;

  @NonNull
  public final ImageView votingNotificationIcon;

  @NonNull
  public final TextView votingNotificationText;

  @NonNull
  public final View votingNotificationView;

  @NonNull
  public final WebView webView;

  @NonNull
  public final ConstraintLayout webViewLayout;

  @NonNull
  public final ProgressBar webViewProgress;

  @NonNull
  public final SwipeRefreshLayout webViewSwipeRefresh;

  /**
   * Parameters are positional and many share a type, such as the long runs of Guideline and View
   * arguments. Swapping two of them in the signature or in bind's call would still compile but
   * would wire fields to the wrong views, so the order here and in bind must move together.
   */
  private FragmentPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView arrowDownImageView, @Nullable ImageView arrowForwardImage,
      @NonNull View artistBottomBackground, @NonNull TextView artistCopyright,
      @NonNull FrameLayout artistCopyrightWrapper, @NonNull ImageSwitcher artistImageView,
      @NonNull ImageView artistImageViewFake, @NonNull View artistStatusBarBackground,
      @NonNull TextView artistTextView, @NonNull View artistToolbarBackground,
      @NonNull Guideline autoIconsGuideLine, @NonNull Guideline autoIconsGuideLine1,
      @NonNull Guideline autoIconsGuideLine2, @NonNull ImageView autoModeImageView,
      @NonNull View autoModeImageViewInvisible, @NonNull Guideline autoRecyclerGuideLine,
      @Nullable Guideline autoStationListEnd, @Nullable Guideline autoStationListStart,
      @NonNull View background, @Nullable BottomNavigationView bottomTabView,
      @NonNull View bottomTapAreaForExpandingToFullPlayer, @Nullable ImageView dottedLine,
      @NonNull ConstraintLayout fullScreenPlayer, @NonNull Guideline fullplayerStartGuideline,
      @NonNull Guideline fullscreenPlayerStartText, @NonNull Guideline guideline10,
      @Nullable Guideline guideline11, @NonNull Guideline guideline5, @Nullable Guideline guideline7,
      @NonNull Guideline guideline9, @Nullable Guideline headerIcon1, @Nullable Guideline headerIcon2,
      @Nullable Guideline headerIcon3, @Nullable Guideline headerIcon4, @Nullable Guideline headerIcon5,
      @NonNull ImageButton heartButton, @NonNull MediaRouteButton mediaRouteButton,
      @NonNull ImageView miniPlayerAdswizzImage, @NonNull TextView miniPlayerArtist,
      @Nullable View miniPlayerBackground, @Nullable Guideline miniPlayerBottom,
      @NonNull ImageView miniPlayerCover, @NonNull LottieAnimationView miniPlayerPlayButton,
      @NonNull TextView miniPlayerStationName, @NonNull ImageButton miniPlayerThumbsDown,
      @NonNull ImageButton miniPlayerThumbsUp, @NonNull TextView miniPlayerTitle,
      @Nullable Guideline miniPlayerTop, @NonNull ImageView miniPlayerVotingIcon,
      @NonNull TextView miniPlayerVotingText, @NonNull View miniPlayerVotingView,
      @NonNull ImageView overflowImageView, @NonNull View overflowInvisibleButton,
      @NonNull View overflowTopView, @NonNull LottieAnimationView playButton,
      @NonNull Guideline playButtonGuideLine, @NonNull ImageButton playLeftButton,
      @NonNull ImageButton playRightButton, @NonNull Guideline playerControlsBottom,
      @Nullable Guideline playerControlsLine, @NonNull Guideline playerControlsTop,
      @NonNull ConstraintLayout playerFragmentLayout, @NonNull ImageView playerHelpOverlay,
      @NonNull ImageView playlistImageView, @NonNull Slider podcastSeekBar,
      @NonNull TextView remainingTime, @NonNull View sleepTimerBackground,
      @NonNull TextView sleepTimerView, @NonNull TextView songTitleTextView,
      @Nullable Guideline startPlayerGuideline, @NonNull ImageView stationChooserImageView,
      @NonNull TextView stationNameTextView, @Nullable View tabMenuBg,
      @Nullable Guideline tabMenuDivider, @Nullable Guideline tabMenuEnd,
      @Nullable Guideline tabMenuIcons, @Nullable TabMenuLayout tabMenuLayout,
      @Nullable Guideline tabMenuText, @NonNull ImageButton thumbsDownButton,
      @NonNull ImageButton thumbsUpButton, @NonNull Guideline topStartOfFullPlayer,
      @NonNull View topTapAreaForCollapsingToMiniPlayer, @NonNull ViewPager2 viewPager,
      @NonNull View viewPagerOverlay, @NonNull ImageView votingNotificationIcon,
      @NonNull TextView votingNotificationText, @NonNull View votingNotificationView,
      @NonNull WebView webView, @NonNull ConstraintLayout webViewLayout,
      @NonNull ProgressBar webViewProgress, @NonNull SwipeRefreshLayout webViewSwipeRefresh) {
    // Plain assignments with no checks. The constructor accepts null for nullable parameters and
    // relies on bind having already rejected nulls for required ones.
    this.rootView = rootView;
    this.arrowDownImageView = arrowDownImageView;
    this.arrowForwardImage = arrowForwardImage;
    this.artistBottomBackground = artistBottomBackground;
    this.artistCopyright = artistCopyright;
    this.artistCopyrightWrapper = artistCopyrightWrapper;
    this.artistImageView = artistImageView;
    this.artistImageViewFake = artistImageViewFake;
    this.artistStatusBarBackground = artistStatusBarBackground;
    this.artistTextView = artistTextView;
    this.artistToolbarBackground = artistToolbarBackground;
    this.autoIconsGuideLine = autoIconsGuideLine;
    this.autoIconsGuideLine1 = autoIconsGuideLine1;
    this.autoIconsGuideLine2 = autoIconsGuideLine2;
    this.autoModeImageView = autoModeImageView;
    this.autoModeImageViewInvisible = autoModeImageViewInvisible;
    this.autoRecyclerGuideLine = autoRecyclerGuideLine;
    this.autoStationListEnd = autoStationListEnd;
    this.autoStationListStart = autoStationListStart;
    this.background = background;
    this.bottomTabView = bottomTabView;
    this.bottomTapAreaForExpandingToFullPlayer = bottomTapAreaForExpandingToFullPlayer;
    this.dottedLine = dottedLine;
    this.fullScreenPlayer = fullScreenPlayer;
    this.fullplayerStartGuideline = fullplayerStartGuideline;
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
    this.heartButton = heartButton;
    this.mediaRouteButton = mediaRouteButton;
    this.miniPlayerAdswizzImage = miniPlayerAdswizzImage;
    this.miniPlayerArtist = miniPlayerArtist;
    this.miniPlayerBackground = miniPlayerBackground;
    this.miniPlayerBottom = miniPlayerBottom;
    this.miniPlayerCover = miniPlayerCover;
    this.miniPlayerPlayButton = miniPlayerPlayButton;
    this.miniPlayerStationName = miniPlayerStationName;
    this.miniPlayerThumbsDown = miniPlayerThumbsDown;
    this.miniPlayerThumbsUp = miniPlayerThumbsUp;
    this.miniPlayerTitle = miniPlayerTitle;
    this.miniPlayerTop = miniPlayerTop;
    this.miniPlayerVotingIcon = miniPlayerVotingIcon;
    this.miniPlayerVotingText = miniPlayerVotingText;
    this.miniPlayerVotingView = miniPlayerVotingView;
    this.overflowImageView = overflowImageView;
    this.overflowInvisibleButton = overflowInvisibleButton;
    this.overflowTopView = overflowTopView;
    this.playButton = playButton;
    this.playButtonGuideLine = playButtonGuideLine;
    this.playLeftButton = playLeftButton;
    this.playRightButton = playRightButton;
    this.playerControlsBottom = playerControlsBottom;
    this.playerControlsLine = playerControlsLine;
    this.playerControlsTop = playerControlsTop;
    this.playerFragmentLayout = playerFragmentLayout;
    this.playerHelpOverlay = playerHelpOverlay;
    this.playlistImageView = playlistImageView;
    this.podcastSeekBar = podcastSeekBar;
    this.remainingTime = remainingTime;
    this.sleepTimerBackground = sleepTimerBackground;
    this.sleepTimerView = sleepTimerView;
    this.songTitleTextView = songTitleTextView;
    this.startPlayerGuideline = startPlayerGuideline;
    this.stationChooserImageView = stationChooserImageView;
    this.stationNameTextView = stationNameTextView;
    this.tabMenuBg = tabMenuBg;
    this.tabMenuDivider = tabMenuDivider;
    this.tabMenuEnd = tabMenuEnd;
    this.tabMenuIcons = tabMenuIcons;
    this.tabMenuLayout = tabMenuLayout;
    this.tabMenuText = tabMenuText;
    this.thumbsDownButton = thumbsDownButton;
    this.thumbsUpButton = thumbsUpButton;
    this.topStartOfFullPlayer = topStartOfFullPlayer;
    this.topTapAreaForCollapsingToMiniPlayer = topTapAreaForCollapsingToMiniPlayer;
    this.viewPager = viewPager;
    this.viewPagerOverlay = viewPagerOverlay;
    this.votingNotificationIcon = votingNotificationIcon;
    this.votingNotificationText = votingNotificationText;
    this.votingNotificationView = votingNotificationView;
    this.webView = webView;
    this.webViewLayout = webViewLayout;
    this.webViewProgress = webViewProgress;
    this.webViewSwipeRefresh = webViewSwipeRefresh;
  }

  /**
   * Required by ViewBinding. The return type is narrowed to ConstraintLayout, which matches the
   * cast bind applied to the root.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // This is the view given to bind. When the binding came from inflate, it is the freshly
    // inflated layout, and with attachToParent true it has already been added to the parent.
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment. Without a parent, LayoutInflater has no container
   * to build layout params for the root, so the caller must add getRoot() to a hierarchy before
   * anything is shown.
   */
  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegating with a null parent is allowed only because attachToParent is false, so the
    // addView branch below is skipped.
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, because the method calls
   * parent.addView itself. The parent, when given, also supplies the layout params for the
   * inflated root.
   */
  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here is needed even when attaching. LayoutInflater returns the parent, not the
    // new root, when asked to attach, and bind must receive the root. The parent still serves to
    // build the root's layout params.
    View root = inflater.inflate(R.layout.fragment_player, parent, false);
    // Attaching happens before bind runs. bind searches only below the root, so being in the
    // parent does not change which views it finds.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any failure in bind happens after the root was already added to parent when attachToParent
    // is true. The exception reaches the caller while the root stays attached.
    return bind(root);
  }

  /**
   * Works on any root inflated from this layout, not only one made by inflate. The root must be a
   * ViewGroup: if it is not, the library lookup returns null for every id, and the first required
   * view, arrowDownImageView, is reported as missing. It must also be a ConstraintLayout, or the
   * cast for playerFragmentLayout fails, provided every earlier required view was found.
   */
  @NonNull
  public static FragmentPlayerBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id; optional views may stay null.
    int id;
    // A labeled block: each break jumps past the return straight to the throw after the block.
    // Control reaches the code after the block only through such a break, because the block itself
    // ends with a return.
    missingId: {
      // id is set before each lookup, so when a break happens, id holds exactly the resource that
      // was missing. Looking up first and assigning id afterwards would report the wrong name.
      id = R.id.arrowDownImageView;
      // ViewBindings.findChildViewById searches the root's children, not the root itself, and
      // returns the first match. If two views share an id, the earlier one in child order is used.
      // The result is cast to the local's declared type at this assignment, so a view of the wrong
      // class throws ClassCastException here instead of being treated as missing.
      ImageView arrowDownImageView = ViewBindings.findChildViewById(rootView, id);
      if (arrowDownImageView == null) {
        // Stops at the first missing required view. Later views are never looked up, so only one
        // missing id is reported even if several are absent.
        break missingId;
      }

      // Optional lookups also overwrite id but never break. The value is replaced by the next
      // assignment before any break can read it, so the message always names a required view.
      id = R.id.arrowForwardImage;
      ImageView arrowForwardImage = ViewBindings.findChildViewById(rootView, id);

      id = R.id.artistBottomBackground;
      View artistBottomBackground = ViewBindings.findChildViewById(rootView, id);
      if (artistBottomBackground == null) {
        break missingId;
      }

      id = R.id.artistCopyright;
      TextView artistCopyright = ViewBindings.findChildViewById(rootView, id);
      if (artistCopyright == null) {
        break missingId;
      }

      id = R.id.artistCopyrightWrapper;
      FrameLayout artistCopyrightWrapper = ViewBindings.findChildViewById(rootView, id);
      if (artistCopyrightWrapper == null) {
        break missingId;
      }

      id = R.id.artistImageView;
      ImageSwitcher artistImageView = ViewBindings.findChildViewById(rootView, id);
      if (artistImageView == null) {
        break missingId;
      }

      id = R.id.artistImageViewFake;
      ImageView artistImageViewFake = ViewBindings.findChildViewById(rootView, id);
      if (artistImageViewFake == null) {
        break missingId;
      }

      id = R.id.artistStatusBarBackground;
      View artistStatusBarBackground = ViewBindings.findChildViewById(rootView, id);
      if (artistStatusBarBackground == null) {
        break missingId;
      }

      id = R.id.artistTextView;
      TextView artistTextView = ViewBindings.findChildViewById(rootView, id);
      if (artistTextView == null) {
        break missingId;
      }

      id = R.id.artistToolbarBackground;
      View artistToolbarBackground = ViewBindings.findChildViewById(rootView, id);
      if (artistToolbarBackground == null) {
        break missingId;
      }

      id = R.id.autoIconsGuideLine;
      Guideline autoIconsGuideLine = ViewBindings.findChildViewById(rootView, id);
      if (autoIconsGuideLine == null) {
        break missingId;
      }

      id = R.id.autoIconsGuideLine1;
      Guideline autoIconsGuideLine1 = ViewBindings.findChildViewById(rootView, id);
      if (autoIconsGuideLine1 == null) {
        break missingId;
      }

      id = R.id.autoIconsGuideLine2;
      Guideline autoIconsGuideLine2 = ViewBindings.findChildViewById(rootView, id);
      if (autoIconsGuideLine2 == null) {
        break missingId;
      }

      id = R.id.autoModeImageView;
      ImageView autoModeImageView = ViewBindings.findChildViewById(rootView, id);
      if (autoModeImageView == null) {
        break missingId;
      }

      id = R.id.autoModeImageViewInvisible;
      View autoModeImageViewInvisible = ViewBindings.findChildViewById(rootView, id);
      if (autoModeImageViewInvisible == null) {
        break missingId;
      }

      id = R.id.autoRecyclerGuideLine;
      Guideline autoRecyclerGuideLine = ViewBindings.findChildViewById(rootView, id);
      if (autoRecyclerGuideLine == null) {
        break missingId;
      }

      // Both list guidelines are optional and are checked independently; either one, both or
      // neither may come back null.
      id = R.id.autoStationListEnd;
      Guideline autoStationListEnd = ViewBindings.findChildViewById(rootView, id);

      id = R.id.autoStationListStart;
      Guideline autoStationListStart = ViewBindings.findChildViewById(rootView, id);

      id = R.id.background;
      View background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      // Optional only in that a null result is allowed. A different view class under bottomTabView
      // still fails the implicit cast.
      id = R.id.bottomTabView;
      BottomNavigationView bottomTabView = ViewBindings.findChildViewById(rootView, id);

      id = R.id.bottomTapAreaForExpandingToFullPlayer;
      View bottomTapAreaForExpandingToFullPlayer = ViewBindings.findChildViewById(rootView, id);
      if (bottomTapAreaForExpandingToFullPlayer == null) {
        break missingId;
      }

      // No null check, so a layout without dottedLine still binds, and the field is left null.
      id = R.id.dottedLine;
      ImageView dottedLine = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fullScreenPlayer;
      ConstraintLayout fullScreenPlayer = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenPlayer == null) {
        break missingId;
      }

      // The resource id uses a different spelling from the field name. If this view is missing,
      // the message names fullplayer_start_guideline, not fullplayerStartGuideline, so search the
      // layout for the id as it is reported.
      id = R.id.fullplayer_start_guideline;
      Guideline fullplayerStartGuideline = ViewBindings.findChildViewById(rootView, id);
      if (fullplayerStartGuideline == null) {
        break missingId;
      }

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

      id = R.id.heartButton;
      ImageButton heartButton = ViewBindings.findChildViewById(rootView, id);
      if (heartButton == null) {
        break missingId;
      }

      // Same split of names: a missing view is reported as media_route_button, while code reads it
      // as mediaRouteButton. The view must be an androidx.mediarouter MediaRouteButton, not just
      // any view with this id.
      id = R.id.media_route_button;
      MediaRouteButton mediaRouteButton = ViewBindings.findChildViewById(rootView, id);
      if (mediaRouteButton == null) {
        break missingId;
      }

      id = R.id.miniPlayerAdswizzImage;
      ImageView miniPlayerAdswizzImage = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerAdswizzImage == null) {
        break missingId;
      }

      id = R.id.miniPlayerArtist;
      TextView miniPlayerArtist = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerArtist == null) {
        break missingId;
      }

      id = R.id.miniPlayerBackground;
      View miniPlayerBackground = ViewBindings.findChildViewById(rootView, id);

      id = R.id.mini_player_bottom;
      Guideline miniPlayerBottom = ViewBindings.findChildViewById(rootView, id);

      id = R.id.miniPlayerCover;
      ImageView miniPlayerCover = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerCover == null) {
        break missingId;
      }

      id = R.id.miniPlayerPlayButton;
      LottieAnimationView miniPlayerPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerPlayButton == null) {
        break missingId;
      }

      id = R.id.miniPlayerStationName;
      TextView miniPlayerStationName = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerStationName == null) {
        break missingId;
      }

      id = R.id.miniPlayerThumbsDown;
      ImageButton miniPlayerThumbsDown = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerThumbsDown == null) {
        break missingId;
      }

      id = R.id.miniPlayerThumbsUp;
      ImageButton miniPlayerThumbsUp = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerThumbsUp == null) {
        break missingId;
      }

      id = R.id.miniPlayerTitle;
      TextView miniPlayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerTitle == null) {
        break missingId;
      }

      // Optional like mini_player_bottom above it; the top and bottom guidelines may be absent
      // separately.
      id = R.id.mini_player_top;
      Guideline miniPlayerTop = ViewBindings.findChildViewById(rootView, id);

      id = R.id.miniPlayerVotingIcon;
      ImageView miniPlayerVotingIcon = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerVotingIcon == null) {
        break missingId;
      }

      id = R.id.miniPlayerVotingText;
      TextView miniPlayerVotingText = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerVotingText == null) {
        break missingId;
      }

      id = R.id.miniPlayerVotingView;
      View miniPlayerVotingView = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerVotingView == null) {
        break missingId;
      }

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
      if (playButtonGuideLine == null) {
        break missingId;
      }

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

      id = R.id.player_controls_line;
      Guideline playerControlsLine = ViewBindings.findChildViewById(rootView, id);

      id = R.id.player_controls_top;
      Guideline playerControlsTop = ViewBindings.findChildViewById(rootView, id);
      if (playerControlsTop == null) {
        break missingId;
      }

      // No id is assigned before this cast, so id still holds player_controls_top. A
      // ClassCastException thrown here is not turned into the missing-view message; it leaves bind
      // as it is.
      ConstraintLayout playerFragmentLayout = (ConstraintLayout) rootView;

      id = R.id.playerHelpOverlay;
      ImageView playerHelpOverlay = ViewBindings.findChildViewById(rootView, id);
      if (playerHelpOverlay == null) {
        break missingId;
      }

      id = R.id.playlistImageView;
      ImageView playlistImageView = ViewBindings.findChildViewById(rootView, id);
      if (playlistImageView == null) {
        break missingId;
      }

      // The cast requires a Material Slider under this id, so a plain SeekBar with the same id
      // would throw ClassCastException.
      id = R.id.podcastSeekBar;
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
      if (sleepTimerBackground == null) {
        break missingId;
      }

      id = R.id.sleepTimerView;
      TextView sleepTimerView = ViewBindings.findChildViewById(rootView, id);
      if (sleepTimerView == null) {
        break missingId;
      }

      id = R.id.songTitleTextView;
      TextView songTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (songTitleTextView == null) {
        break missingId;
      }

      id = R.id.start_player_guideline;
      Guideline startPlayerGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.stationChooserImageView;
      ImageView stationChooserImageView = ViewBindings.findChildViewById(rootView, id);
      if (stationChooserImageView == null) {
        break missingId;
      }

      id = R.id.stationNameTextView;
      TextView stationNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (stationNameTextView == null) {
        break missingId;
      }

      id = R.id.tabMenuBg;
      View tabMenuBg = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tab_menu_divider;
      Guideline tabMenuDivider = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tab_menu_end;
      Guideline tabMenuEnd = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tab_menu_icons;
      Guideline tabMenuIcons = ViewBindings.findChildViewById(rootView, id);

      // Looked up with the project's TabMenuLayout type; any other class under this id fails the
      // cast even though the view is optional.
      id = R.id.tabMenuLayout;
      TabMenuLayout tabMenuLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tab_menu_text;
      Guideline tabMenuText = ViewBindings.findChildViewById(rootView, id);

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

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.viewPagerOverlay;
      View viewPagerOverlay = ViewBindings.findChildViewById(rootView, id);
      if (viewPagerOverlay == null) {
        break missingId;
      }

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
      View votingNotificationView = ViewBindings.findChildViewById(rootView, id);
      if (votingNotificationView == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.webViewLayout;
      ConstraintLayout webViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (webViewLayout == null) {
        break missingId;
      }

      id = R.id.webViewProgress;
      ProgressBar webViewProgress = ViewBindings.findChildViewById(rootView, id);
      if (webViewProgress == null) {
        break missingId;
      }

      // The last required check. Past it, every required local is non-null, while the optional
      // ones may still be null.
      id = R.id.webViewSwipeRefresh;
      SwipeRefreshLayout webViewSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (webViewSwipeRefresh == null) {
        break missingId;
      }

      // Arguments are listed in constructor order, and the root is cast again for rootView.
      // rootView and playerFragmentLayout therefore receive the same object.
      return new FragmentPlayerBinding((ConstraintLayout) rootView, arrowDownImageView,
          arrowForwardImage, artistBottomBackground, artistCopyright, artistCopyrightWrapper,
          artistImageView, artistImageViewFake, artistStatusBarBackground, artistTextView,
          artistToolbarBackground, autoIconsGuideLine, autoIconsGuideLine1, autoIconsGuideLine2,
          autoModeImageView, autoModeImageViewInvisible, autoRecyclerGuideLine, autoStationListEnd,
          autoStationListStart, background, bottomTabView, bottomTapAreaForExpandingToFullPlayer,
          dottedLine, fullScreenPlayer, fullplayerStartGuideline, fullscreenPlayerStartText,
          guideline10, guideline11, guideline5, guideline7, guideline9, headerIcon1, headerIcon2,
          headerIcon3, headerIcon4, headerIcon5, heartButton, mediaRouteButton,
          miniPlayerAdswizzImage, miniPlayerArtist, miniPlayerBackground, miniPlayerBottom,
          miniPlayerCover, miniPlayerPlayButton, miniPlayerStationName, miniPlayerThumbsDown,
          miniPlayerThumbsUp, miniPlayerTitle, miniPlayerTop, miniPlayerVotingIcon,
          miniPlayerVotingText, miniPlayerVotingView, overflowImageView, overflowInvisibleButton,
          overflowTopView, playButton, playButtonGuideLine, playLeftButton, playRightButton,
          playerControlsBottom, playerControlsLine, playerControlsTop, playerFragmentLayout,
          playerHelpOverlay, playlistImageView, podcastSeekBar, remainingTime, sleepTimerBackground,
          sleepTimerView, songTitleTextView, startPlayerGuideline, stationChooserImageView,
          stationNameTextView, tabMenuBg, tabMenuDivider, tabMenuEnd, tabMenuIcons, tabMenuLayout,
          tabMenuText, thumbsDownButton, thumbsUpButton, topStartOfFullPlayer,
          topTapAreaForCollapsingToMiniPlayer, viewPager, viewPagerOverlay, votingNotificationIcon,
          votingNotificationText, votingNotificationView, webView, webViewLayout, webViewProgress,
          webViewSwipeRefresh);
    }
    // Reached only through a break, with id holding the required view that was not found.
    // getResourceName returns the full form package:type/entry, so a missing heartButton is
    // reported as ending in id/heartButton.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix plus that name, for example "Missing required view with ID:
    // " followed by the package, ":id/" and heartButton. No binding is returned, and nothing is
    // undone on the way out.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
