/*
 * Binds the auto_mode_player layout: its root ConstraintLayout plus eleven required children,
 * among them the close and play icons, the news and traffic images, a RecyclerView, three voting
 * buttons and a voting notification made of a view, an icon and a text. The inflate overloads
 * produce a root view and pass it to bind. bind searches for the children in a fixed order and
 * either builds the binding or throws NullPointerException naming the first view it did not find.
 */
package de.garmemex.hitradioffh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.garmemex.hitradioffh.R;

/**
 * Every field is set once in the private constructor and is non-null, since bind refuses to build
 * a binding with any view absent.
 */
public final class AutoModePlayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView icCloseAutoMode;

  @NonNull
  public final ImageView imgIconPlay;

  @NonNull
  public final ImageView newsImageView;

  @NonNull
  public final ImageView trafficImageView;

  @NonNull
  public final RecyclerView ffhViewPagerRecyclerView;

  @NonNull
  public final ImageButton thumbsUpButton;

  @NonNull
  public final ImageButton heartButton;

  @NonNull
  public final ImageButton thumbsDownButton;

  /**
   * Declared as a plain View, so the lookup accepts whatever view type the layout uses for this
   * ID.
   */
  @NonNull
  public final View votingNotificationView;

  @NonNull
  public final ImageView votingNotificationIcon;

  @NonNull
  public final TextView votingNotificationText;

  /**
   * Private, so instances come only from bind, which has already checked each argument for null.
   */
  private AutoModePlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView icCloseAutoMode,
      @NonNull ImageView imgIconPlay,
      @NonNull ImageView newsImageView,
      @NonNull ImageView trafficImageView,
      @NonNull RecyclerView ffhViewPagerRecyclerView,
      @NonNull ImageButton thumbsUpButton,
      @NonNull ImageButton heartButton,
      @NonNull ImageButton thumbsDownButton,
      @NonNull View votingNotificationView,
      @NonNull ImageView votingNotificationIcon,
      @NonNull TextView votingNotificationText) {
    this.rootView = rootView;
    this.icCloseAutoMode = icCloseAutoMode;
    this.imgIconPlay = imgIconPlay;
    this.newsImageView = newsImageView;
    this.trafficImageView = trafficImageView;
    this.ffhViewPagerRecyclerView = ffhViewPagerRecyclerView;
    this.thumbsUpButton = thumbsUpButton;
    this.heartButton = heartButton;
    this.thumbsDownButton = thumbsDownButton;
    this.votingNotificationView = votingNotificationView;
    this.votingNotificationIcon = votingNotificationIcon;
    this.votingNotificationText = votingNotificationText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AutoModePlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AutoModePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; when attachToParent is set, the root is added to parent
    // afterwards, once its layout params have been taken from parent.
    View root = inflater.inflate(R.layout.auto_mode_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AutoModePlayerBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block is a single exit for all missing views: each failed lookup breaks out of
    // it to the shared error code below.
    missingId: {
      // Assigning id before each lookup keeps id equal to the ID under search, which the error
      // path reads after a break.
      id = R.id.icCloseAutoMode;
      ImageView icCloseAutoMode = ViewBindings.findChildViewById(rootView, id);
      if (icCloseAutoMode == null) {
        break missingId;
      }

      id = R.id.imgIconPlay;
      ImageView imgIconPlay = ViewBindings.findChildViewById(rootView, id);
      if (imgIconPlay == null) {
        break missingId;
      }

      id = R.id.newsImageView;
      ImageView newsImageView = ViewBindings.findChildViewById(rootView, id);
      if (newsImageView == null) {
        break missingId;
      }

      id = R.id.trafficImageView;
      ImageView trafficImageView = ViewBindings.findChildViewById(rootView, id);
      if (trafficImageView == null) {
        break missingId;
      }

      id = R.id.ffhViewPagerRecyclerView;
      // findChildViewById searches the root's children and their descendants, not the root view
      // itself.
      RecyclerView ffhViewPagerRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (ffhViewPagerRecyclerView == null) {
        break missingId;
      }

      id = R.id.thumbsUpButton;
      ImageButton thumbsUpButton = ViewBindings.findChildViewById(rootView, id);
      if (thumbsUpButton == null) {
        break missingId;
      }

      id = R.id.heartButton;
      ImageButton heartButton = ViewBindings.findChildViewById(rootView, id);
      if (heartButton == null) {
        break missingId;
      }

      id = R.id.thumbsDownButton;
      ImageButton thumbsDownButton = ViewBindings.findChildViewById(rootView, id);
      if (thumbsDownButton == null) {
        break missingId;
      }

      id = R.id.votingNotificationView;
      View votingNotificationView = ViewBindings.findChildViewById(rootView, id);
      if (votingNotificationView == null) {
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

      // The cast to ConstraintLayout throws ClassCastException when the inflated or passed root is
      // some other view type.
      return new AutoModePlayerBinding((ConstraintLayout) rootView, icCloseAutoMode, imgIconPlay, newsImageView, trafficImageView, ffhViewPagerRecyclerView, thumbsUpButton, heartButton, thumbsDownButton, votingNotificationView, votingNotificationIcon, votingNotificationText);
    }
    // Resolves the numeric ID into its resource name for the message, for example the name of
    // votingNotificationText when that lookup was the one that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
