/*
 * Binds the drawer host layout activity_main_host: it inflates that layout or takes an already
 * inflated root, looks up the three required child views by ID and keeps them in final fields
 * along with the root. Both inflate overloads end in bind, which either returns a complete binding
 * or throws on the first missing view, so a binding never holds a null view.
 */
package de.garmemex.hitradioffh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.garmemex.hitradioffh.R;
import de.garmemex.hitradioffh.misc.DisabledSwipeDrawerLayout;

public final class ActivityMainHostBinding implements ViewBinding {
  @NonNull
  private final DisabledSwipeDrawerLayout rootView;

  /**
   * Holds the same object as rootView, since bind uses the root itself as the drawer instead of
   * looking it up.
   */
  @NonNull
  public final DisabledSwipeDrawerLayout drawerLayout;

  @NonNull
  public final ExpandableListView expandableListView;

  @NonNull
  public final LinearLayout hamburger;

  @NonNull
  public final FrameLayout mainContentPodcast;

  private ActivityMainHostBinding(@NonNull DisabledSwipeDrawerLayout rootView,
      @NonNull DisabledSwipeDrawerLayout drawerLayout, @NonNull ExpandableListView expandableListView,
      @NonNull LinearLayout hamburger, @NonNull FrameLayout mainContentPodcast) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.expandableListView = expandableListView;
    this.hamburger = hamburger;
    this.mainContentPodcast = mainContentPodcast;
  }

  @Override
  @NonNull
  public DisabledSwipeDrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainHostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent with attachToRoot false so the root gets layout params from parent,
    // then attaches it by hand only when asked.
    View root = inflater.inflate(R.layout.activity_main_host, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainHostBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so after a break id names exactly the
    // first view that was missing.
    missingId: {
      // The cast throws ClassCastException if the layout's root is not a
      // DisabledSwipeDrawerLayout.
      DisabledSwipeDrawerLayout drawerLayout = (DisabledSwipeDrawerLayout) rootView;

      id = R.id.expandableListView;
      ExpandableListView expandableListView = ViewBindings.findChildViewById(rootView, id);
      if (expandableListView == null) {
        break missingId;
      }

      id = R.id.hamburger;
      LinearLayout hamburger = ViewBindings.findChildViewById(rootView, id);
      if (hamburger == null) {
        break missingId;
      }

      id = R.id.main_content_podcast;
      FrameLayout mainContentPodcast = ViewBindings.findChildViewById(rootView, id);
      if (mainContentPodcast == null) {
        break missingId;
      }

      return new ActivityMainHostBinding((DisabledSwipeDrawerLayout) rootView, drawerLayout,
          expandableListView, hamburger, mainContentPodcast);
    }
    // Turns the numeric ID into its resource name so the exception message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
