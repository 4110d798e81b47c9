/*
 * View binding for the launch layout: a CoordinatorLayout root that also serves as mainContent,
 * and a Lottie animation view looked up by id. bind throws NullPointerException naming the
 * resource when the animation view is missing; mainContent needs no lookup.
 */
package de.garmemex.hitradioffh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import de.garmemex.hitradioffh.R;

public final class ActivityLaunchBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LottieAnimationView launchAnimation;

  @NonNull
  public final CoordinatorLayout mainContent;

  private ActivityLaunchBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LottieAnimationView launchAnimation, @NonNull CoordinatorLayout mainContent) {
    this.rootView = rootView;
    this.launchAnimation = launchAnimation;
    this.mainContent = mainContent;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLaunchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLaunchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added to the parent afterwards only when attachToParent is set.
    View root = inflater.inflate(R.layout.activity_launch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLaunchBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so the code after the labelled block can report which view was
    // missing.
    int id;
    missingId: {
      id = R.id.launchAnimation;
      LottieAnimationView launchAnimation = ViewBindings.findChildViewById(rootView, id);
      if (launchAnimation == null) {
        break missingId;
      }

      // mainContent is the root itself, so it and rootView hold the same object and it cannot be
      // missing.
      CoordinatorLayout mainContent = (CoordinatorLayout) rootView;

      return new ActivityLaunchBinding((CoordinatorLayout) rootView, launchAnimation, mainContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
