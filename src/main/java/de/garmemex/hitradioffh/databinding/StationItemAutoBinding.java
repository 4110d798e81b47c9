/*
 * Binds a station item with a single required image inside a ConstraintLayout root, which is also
 * exposed as rootStationItem. bind throws an exception naming autoImageView if that child is
 * absent.
 */
package de.garmemex.hitradioffh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.garmemex.hitradioffh.R;

public final class StationItemAutoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView autoImageView;

  @NonNull
  public final ConstraintLayout rootStationItem;

  private StationItemAutoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView autoImageView, @NonNull ConstraintLayout rootStationItem) {
    this.rootView = rootView;
    this.autoImageView = autoImageView;
    this.rootStationItem = rootStationItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StationItemAutoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StationItemAutoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching is the explicit addView below, so parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.station_item_auto, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StationItemAutoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This is the only lookup, so a failing bind can only name this ID in its message.
      id = R.id.autoImageView;
      ImageView autoImageView = ViewBindings.findChildViewById(rootView, id);
      if (autoImageView == null) {
        break missingId;
      }

      // The root is cast, not looked up. If it is not a ConstraintLayout, ClassCastException
      // occurs here, after the image lookup has already succeeded.
      ConstraintLayout rootStationItem = (ConstraintLayout) rootView;

      // rootView and rootStationItem are the same object, so getRoot and the public field return
      // the same view.
      return new StationItemAutoBinding((ConstraintLayout) rootView, autoImageView,
          rootStationItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
