/*
 * Binds the alarm clock entry list layout, whose root view is itself the `RecyclerView`. `bind`
 * does no child lookups; it rejects a null root and casts the root. The result holds that one view
 * under two names.
 */
package de.garmemex.hitradioffh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.garmemex.hitradioffh.R;

public final class AlarmclockentryListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  /**
   * The same object as `rootView`, since the layout's root is the list itself.
   */
  @NonNull
  public final RecyclerView alarmclockentryList;

  private AlarmclockentryListBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView alarmclockentryList) {
    this.rootView = rootView;
    this.alarmclockentryList = alarmclockentryList;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static AlarmclockentryListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlarmclockentryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.alarmclockentry_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlarmclockentryListBinding bind(@NonNull View rootView) {
    // Throws with the message "rootView"; the cast below would otherwise let a null pass silently.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a `RecyclerView` throws `ClassCastException` here.
    RecyclerView alarmclockentryList = (RecyclerView) rootView;

    return new AlarmclockentryListBinding((RecyclerView) rootView, alarmclockentryList);
  }
}
