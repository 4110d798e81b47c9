/*
 * Binds a podcast cover item whose root is a ConstraintLayout. The cover image is required, while
 * the start guideline is looked up without a check and may be absent. bind resolves the optional
 * view first, outside the labeled block, so its absence never triggers the missing-view exception.
 */
package de.garmemex.hitradioffh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.garmemex.hitradioffh.R;

public final class PodcastItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Null when the bound layout has no view with this ID; callers must check it before use.
   */
  @Nullable
  public final Guideline fullplayerStartGuideline;

  @NonNull
  public final ImageView podcastCoverImageView;

  private PodcastItemBinding(@NonNull ConstraintLayout rootView,
      @Nullable Guideline fullplayerStartGuideline, @NonNull ImageView podcastCoverImageView) {
    this.rootView = rootView;
    this.fullplayerStartGuideline = fullplayerStartGuideline;
    this.podcastCoverImageView = podcastCoverImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PodcastItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PodcastItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.podcast_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PodcastItemBinding bind(@NonNull View rootView) {
    // The guideline is optional and may be null.
    Guideline fullplayerStartGuideline =
        ViewBindings.findChildViewById(rootView, R.id.fullplayer_start_guideline);

    // Only podcastCoverImageView can take the failure path, so the exception message can only name
    // that ID.
    int id;
    missingId: {
      id = R.id.podcastCoverImageView;
      ImageView podcastCoverImageView = ViewBindings.findChildViewById(rootView, id);
      if (podcastCoverImageView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, otherwise this cast throws ClassCastException after
      // the cover lookup has already succeeded.
      return new PodcastItemBinding((ConstraintLayout) rootView, fullplayerStartGuideline,
          podcastCoverImageView);
    }
    // getResourceName turns the ID into its package:type/entry name, so the message names
    // podcastCoverImageView instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
