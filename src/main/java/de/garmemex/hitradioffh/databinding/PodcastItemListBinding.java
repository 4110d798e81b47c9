/*
 * Binds one row of a podcast list: cover, title, artist, badge, play button and drag handle inside
 * a ConstraintLayout root. Both inflate overloads end in bind. bind resolves the six children in a
 * fixed order, fails on the first missing one, and otherwise passes them to the private
 * constructor. rootPodcastItem and the private root are the same object, so getRoot and
 * rootPodcastItem are interchangeable.
 */
package de.garmemex.hitradioffh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.garmemex.hitradioffh.R;

public final class PodcastItemListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView dragPodcastItem;

  @NonNull
  public final ImageView listPlayBtn;

  @NonNull
  public final TextView podcastArtistTv;

  @NonNull
  public final ImageView podcastBadge;

  @NonNull
  public final ImageView podcastCoverIv;

  @NonNull
  public final TextView podcastTitleTv;

  /**
   * Not looked up by ID; bind sets it to the root view itself.
   */
  @NonNull
  public final ConstraintLayout rootPodcastItem;

  private PodcastItemListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView dragPodcastItem, @NonNull ImageView listPlayBtn,
      @NonNull TextView podcastArtistTv, @NonNull ImageView podcastBadge,
      @NonNull ImageView podcastCoverIv, @NonNull TextView podcastTitleTv,
      @NonNull ConstraintLayout rootPodcastItem) {
    this.rootView = rootView;
    this.dragPodcastItem = dragPodcastItem;
    this.listPlayBtn = listPlayBtn;
    this.podcastArtistTv = podcastArtistTv;
    this.podcastBadge = podcastBadge;
    this.podcastCoverIv = podcastCoverIv;
    this.podcastTitleTv = podcastTitleTv;
    this.rootPodcastItem = rootPodcastItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PodcastItemListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PodcastItemListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params, and attaching is done by addView below. parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.podcast_item_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PodcastItemListBinding bind(@NonNull View rootView) {
    // id holds the ID of the current lookup. For example, if podcastBadge is absent, id still
    // equals R.id.podcastBadge when control breaks out, and the message names it.
    int id;
    // Lookups go from dragPodcastItem to podcastTitleTv, and the first null ends the block. Later
    // views are then never searched, and only that first missing one is reported.
    missingId: {
      id = R.id.dragPodcastItem;
      ImageView dragPodcastItem = ViewBindings.findChildViewById(rootView, id);
      if (dragPodcastItem == null) {
        break missingId;
      }

      id = R.id.listPlayBtn;
      ImageView listPlayBtn = ViewBindings.findChildViewById(rootView, id);
      if (listPlayBtn == null) {
        break missingId;
      }

      id = R.id.podcastArtistTv;
      TextView podcastArtistTv = ViewBindings.findChildViewById(rootView, id);
      if (podcastArtistTv == null) {
        break missingId;
      }

      id = R.id.podcastBadge;
      ImageView podcastBadge = ViewBindings.findChildViewById(rootView, id);
      if (podcastBadge == null) {
        break missingId;
      }

      id = R.id.podcastCoverIv;
      ImageView podcastCoverIv = ViewBindings.findChildViewById(rootView, id);
      if (podcastCoverIv == null) {
        break missingId;
      }

      id = R.id.podcastTitleTv;
      TextView podcastTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (podcastTitleTv == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root. Any other class throws ClassCastException here,
      // after all six children were found.
      ConstraintLayout rootPodcastItem = (ConstraintLayout) rootView;

      return new PodcastItemListBinding((ConstraintLayout) rootView, dragPodcastItem, listPlayBtn,
          podcastArtistTv, podcastBadge, podcastCoverIv, podcastTitleTv, rootPodcastItem);
    }
    // Reached only through a break. The numeric ID is turned into its package:type/entry name so
    // the exception message shows which entry was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
