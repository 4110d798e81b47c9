/*
 * View binding for the alarm clock list layout. It has a CoordinatorLayout root with a toolbar, a
 * TextView under empty_view, a ProgressBar, a floating action button and an included layout with
 * its own AlarmclockentryListBinding. bind looks the views up in a fixed order and throws on the
 * first missing one, naming its resource id.
 */
package de.garmemex.hitradioffh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.garmemex.hitradioffh.R;

public final class ActivityAlarmclockentryListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Wraps the included layout, so its views are reached through this nested binding and not as
   * direct fields here.
   */
  @NonNull
  public final AlarmclockentryListBinding alarmclockentryListInclude;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityAlarmclockentryListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AlarmclockentryListBinding alarmclockentryListInclude, @NonNull TextView emptyView,
      @NonNull FloatingActionButton fab, @NonNull ProgressBar loadingView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.alarmclockentryListInclude = alarmclockentryListInclude;
    this.emptyView = emptyView;
    this.fab = fab;
    this.loadingView = loadingView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAlarmclockentryListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAlarmclockentryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and attached afterwards only on request, so the result is always the
    // layout's own root.
    View root = inflater.inflate(R.layout.activity_alarmclockentry_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAlarmclockentryListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.alarmclockentry_list_include;
      View alarmclockentryListInclude = ViewBindings.findChildViewById(rootView, id);
      if (alarmclockentryListInclude == null) {
        break missingId;
      }
      // Binds the include from the view found under the include's id, before the remaining lookups
      // run.
      AlarmclockentryListBinding binding_alarmclockentryListInclude = AlarmclockentryListBinding.bind(alarmclockentryListInclude);

      // Lookups run in the order include, empty_view, fab, loading_view, toolbar. If both
      // empty_view and fab are missing, only empty_view is named in the exception.
      id = R.id.empty_view;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.loading_view;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Every lookup has succeeded here. The root is cast to CoordinatorLayout, which throws
      // ClassCastException for any other root type.
      return new ActivityAlarmclockentryListBinding((CoordinatorLayout) rootView,
          binding_alarmclockentryListInclude, emptyView, fab, loadingView, toolbar);
    }
    // getResourceName gives the full name, such as de.garmemex.hitradioffh:id/fab, of the first
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
