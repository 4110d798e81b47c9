/*
 * Gives typed access to the two views of one hamburger menu row, a text label and a divider,
 * inside a LinearLayout root. Both inflate overloads end in bind, which requires both children and
 * otherwise throws an exception naming the first one missing.
 */
package de.garmemex.hitradioffh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.garmemex.hitradioffh.R;

public final class HamburgerMenuItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView expandedListItem;

  @NonNull
  public final View itemDivider;

  private HamburgerMenuItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView expandedListItem, @NonNull View itemDivider) {
    this.rootView = rootView;
    this.expandedListItem = expandedListItem;
    this.itemDivider = itemDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HamburgerMenuItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HamburgerMenuItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, and attaching happens through addView. parent
    // must therefore be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.hamburger_menu_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HamburgerMenuItemBinding bind(@NonNull View rootView) {
    int id;
    // expandedListItem is checked before item_divider, so if both are absent the message names
    // expandedListItem.
    missingId: {
      id = R.id.expandedListItem;
      TextView expandedListItem = ViewBindings.findChildViewById(rootView, id);
      if (expandedListItem == null) {
        break missingId;
      }

      id = R.id.item_divider;
      View itemDivider = ViewBindings.findChildViewById(rootView, id);
      if (itemDivider == null) {
        break missingId;
      }

      // The root must be a LinearLayout. Any other root class throws ClassCastException here, even
      // after both children were found.
      return new HamburgerMenuItemBinding((LinearLayout) rootView, expandedListItem, itemDivider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
