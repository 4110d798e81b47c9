/*
 * Gives typed, ready-made references to the views of the alarm clock entry detail layout, so
 * callers don't repeat id lookups. `inflate` builds the layout, optionally adds it to a parent,
 * and passes the root to `bind`. `bind` finds each child by id in a fixed order and only builds
 * the object through the private constructor once all 23 lookups succeed. The instance holds
 * nothing but final references that are set once. If a child is missing, `bind` throws
 * `NullPointerException` naming the first missing id.
 */
package de.garmemex.hitradioffh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.garmemex.hitradioffh.R;

public final class AlarmclockentryDetailBinding implements ViewBinding {
  /**
   * The `FrameLayout` the layout was inflated as, returned by `getRoot`; the root is cast to this
   * type, so a root of any other type fails in `bind`.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView alarmClockTime;

  /**
   * A `ConstraintLayout` found by id below the root, distinct from the root itself.
   */
  @NonNull
  public final ConstraintLayout alarmclockentryDetail;

  @NonNull
  public final Button buttonDelete;

  /**
   * Always the same object as `rootView`, because `bind` takes it by casting the root rather than
   * by lookup.
   */
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ScrollView contentView;

  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final View divider3;

  @NonNull
  public final View divider4;

  @NonNull
  public final TextView errorView;

  @NonNull
  public final TextView labelChannelName;

  @NonNull
  public final TextView labelVolume;

  @NonNull
  public final TextView labelWeekday;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final Switch onOffSwitch;

  @NonNull
  public final AppCompatSeekBar seekbarVolume;

  @NonNull
  public final Spinner spinnerChannelName;

  @NonNull
  public final ToggleButton toggleFriday;

  @NonNull
  public final ToggleButton toggleMonday;

  @NonNull
  public final ToggleButton toggleSaturday;

  @NonNull
  public final ToggleButton toggleSunday;

  @NonNull
  public final ToggleButton toggleThursday;

  @NonNull
  public final ToggleButton toggleTuesday;

  @NonNull
  public final ToggleButton toggleWednesday;

  /**
   * Private, so every instance comes from `bind`, which checks each argument for null before
   * calling this.
   */
  private AlarmclockentryDetailBinding(@NonNull FrameLayout rootView,
      @NonNull TextView alarmClockTime, @NonNull ConstraintLayout alarmclockentryDetail,
      @NonNull Button buttonDelete, @NonNull FrameLayout container,
      @NonNull ScrollView contentView, @NonNull View divider1, @NonNull View divider2,
      @NonNull View divider3, @NonNull View divider4, @NonNull TextView errorView,
      @NonNull TextView labelChannelName, @NonNull TextView labelVolume,
      @NonNull TextView labelWeekday, @NonNull ProgressBar loadingView, @NonNull Switch onOffSwitch,
      @NonNull AppCompatSeekBar seekbarVolume, @NonNull Spinner spinnerChannelName,
      @NonNull ToggleButton toggleFriday, @NonNull ToggleButton toggleMonday,
      @NonNull ToggleButton toggleSaturday, @NonNull ToggleButton toggleSunday,
      @NonNull ToggleButton toggleThursday, @NonNull ToggleButton toggleTuesday,
      @NonNull ToggleButton toggleWednesday) {
    this.rootView = rootView;
    this.alarmClockTime = alarmClockTime;
    this.alarmclockentryDetail = alarmclockentryDetail;
    this.buttonDelete = buttonDelete;
    this.container = container;
    this.contentView = contentView;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.divider3 = divider3;
    this.divider4 = divider4;
    this.errorView = errorView;
    this.labelChannelName = labelChannelName;
    this.labelVolume = labelVolume;
    this.labelWeekday = labelWeekday;
    this.loadingView = loadingView;
    this.onOffSwitch = onOffSwitch;
    this.seekbarVolume = seekbarVolume;
    this.spinnerChannelName = spinnerChannelName;
    this.toggleFriday = toggleFriday;
    this.toggleMonday = toggleMonday;
    this.toggleSaturday = toggleSaturday;
    this.toggleSunday = toggleSunday;
    this.toggleThursday = toggleThursday;
    this.toggleTuesday = toggleTuesday;
    this.toggleWednesday = toggleWednesday;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root gets no parent-derived layout params and is not
   * attached anywhere.
   */
  @NonNull
  public static AlarmclockentryDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlarmclockentryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; passing the parent only lets it build matching layout
    // params for the root, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.alarmclockentry_detail, parent, false);
    // With `attachToParent` true the parent must be non-null, since `addView` is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // May throw if the inflated layout lacks any of the required ids.
    return bind(root);
  }

  /**
   * `rootView` must be a `FrameLayout` holding every required id below it; casts on the root throw
   * `ClassCastException` otherwise.
   */
  @NonNull
  public static AlarmclockentryDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Each failed lookup breaks out with `id` still holding the id just tried, so the code after
    // the block can name it. Lookups run in the fixed order below, so only the first missing view
    // is reported.
    missingId: {
      id = R.id.alarm_clock_time;
      // `ViewBindings.findChildViewById` returns null when no view with this id is found below the
      // root, which triggers the break.
      TextView alarmClockTime = ViewBindings.findChildViewById(rootView, id);
      if (alarmClockTime == null) {
        break missingId;
      }

      id = R.id.alarmclockentry_detail;
      ConstraintLayout alarmclockentryDetail = ViewBindings.findChildViewById(rootView, id);
      if (alarmclockentryDetail == null) {
        break missingId;
      }

      id = R.id.button_delete;
      Button buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      // Taken from the root with no lookup, so it can never be the missing view; it sits between
      // lookups only to keep declaration order.
      FrameLayout container = (FrameLayout) rootView;

      id = R.id.content_view;
      ScrollView contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.divider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.divider3;
      View divider3 = ViewBindings.findChildViewById(rootView, id);
      if (divider3 == null) {
        break missingId;
      }

      id = R.id.divider4;
      View divider4 = ViewBindings.findChildViewById(rootView, id);
      if (divider4 == null) {
        break missingId;
      }

      id = R.id.error_view;
      TextView errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.label_channel_name;
      TextView labelChannelName = ViewBindings.findChildViewById(rootView, id);
      if (labelChannelName == null) {
        break missingId;
      }

      id = R.id.label_volume;
      TextView labelVolume = ViewBindings.findChildViewById(rootView, id);
      if (labelVolume == null) {
        break missingId;
      }

      id = R.id.label_weekday;
      TextView labelWeekday = ViewBindings.findChildViewById(rootView, id);
      if (labelWeekday == null) {
        break missingId;
      }

      id = R.id.loading_view;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.on_off_switch;
      Switch onOffSwitch = ViewBindings.findChildViewById(rootView, id);
      if (onOffSwitch == null) {
        break missingId;
      }

      id = R.id.seekbar_volume;
      AppCompatSeekBar seekbarVolume = ViewBindings.findChildViewById(rootView, id);
      if (seekbarVolume == null) {
        break missingId;
      }

      id = R.id.spinner_channel_name;
      Spinner spinnerChannelName = ViewBindings.findChildViewById(rootView, id);
      if (spinnerChannelName == null) {
        break missingId;
      }

      // The weekday toggles are looked up alphabetically (Friday first, Wednesday last), not in
      // calendar order, which decides which id is reported when several are missing.
      id = R.id.toggle_friday;
      ToggleButton toggleFriday = ViewBindings.findChildViewById(rootView, id);
      if (toggleFriday == null) {
        break missingId;
      }

      id = R.id.toggle_monday;
      ToggleButton toggleMonday = ViewBindings.findChildViewById(rootView, id);
      if (toggleMonday == null) {
        break missingId;
      }

      id = R.id.toggle_saturday;
      ToggleButton toggleSaturday = ViewBindings.findChildViewById(rootView, id);
      if (toggleSaturday == null) {
        break missingId;
      }

      id = R.id.toggle_sunday;
      ToggleButton toggleSunday = ViewBindings.findChildViewById(rootView, id);
      if (toggleSunday == null) {
        break missingId;
      }

      id = R.id.toggle_thursday;
      ToggleButton toggleThursday = ViewBindings.findChildViewById(rootView, id);
      if (toggleThursday == null) {
        break missingId;
      }

      id = R.id.toggle_tuesday;
      ToggleButton toggleTuesday = ViewBindings.findChildViewById(rootView, id);
      if (toggleTuesday == null) {
        break missingId;
      }

      id = R.id.toggle_wednesday;
      ToggleButton toggleWednesday = ViewBindings.findChildViewById(rootView, id);
      if (toggleWednesday == null) {
        break missingId;
      }

      // Reached only when all 23 children were found; the root is passed once as `rootView` and
      // again as `container`, so both fields share one object.
      return new AlarmclockentryDetailBinding((FrameLayout) rootView, alarmClockTime,
          alarmclockentryDetail, buttonDelete, container, contentView, divider1, divider2, divider3,
          divider4, errorView, labelChannelName, labelVolume, labelWeekday, loadingView, onOffSwitch,
          seekbarVolume, spinnerChannelName, toggleFriday, toggleMonday, toggleSaturday,
          toggleSunday, toggleThursday, toggleTuesday, toggleWednesday);
    }
    // `getResourceName` gives the full "package:id/entry" form. For example, if `toggle_friday` is
    // absent, `id` is `R.id.toggle_friday` here and the message ends with that id's full name.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as `NullPointerException`, not as a layout or resource error, so
    // callers catching failures must expect this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
