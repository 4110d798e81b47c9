/*
 * Gives typed references to the views of one alarm clock entry row: the time, the channel name,
 * one text view per weekday and an on/off switch, all below a `ConstraintLayout` root. `inflate`
 * builds the row, optionally attaches it, and passes the root to `bind`. `bind` runs ten id
 * lookups in a fixed order and constructs the object only when every one succeeds. Otherwise it
 * throws `NullPointerException` naming the first missing id.
 */
package de.garmemex.hitradioffh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.garmemex.hitradioffh.R;

public final class AlarmclockentryListContentBinding implements ViewBinding {
  /**
   * The row's root, returned by `getRoot`. It is not among the looked-up views, so it has no
   * public field.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView alarmClockTime;

  @NonNull
  public final TextView channelName;

  /**
   * Seven weekday views, one per day, each a separate required child.
   */
  @NonNull
  public final TextView daysFriday;

  @NonNull
  public final TextView daysMonday;

  @NonNull
  public final TextView daysSaturday;

  @NonNull
  public final TextView daysSunday;

  @NonNull
  public final TextView daysThursday;

  @NonNull
  public final TextView daysTuesday;

  @NonNull
  public final TextView daysWednesday;

  /**
   * Uses the id name `on_off_switch` like the detail layout does; each binding searches only below
   * its own root, so the two never collide.
   */
  @NonNull
  public final Switch onOffSwitch;

  /**
   * Private, so every instance comes from `bind`, which has already checked each view for null.
   */
  private AlarmclockentryListContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView alarmClockTime, @NonNull TextView channelName, @NonNull TextView daysFriday,
      @NonNull TextView daysMonday, @NonNull TextView daysSaturday, @NonNull TextView daysSunday,
      @NonNull TextView daysThursday, @NonNull TextView daysTuesday, @NonNull TextView daysWednesday,
      @NonNull Switch onOffSwitch) {
    this.rootView = rootView;
    this.alarmClockTime = alarmClockTime;
    this.channelName = channelName;
    this.daysFriday = daysFriday;
    this.daysMonday = daysMonday;
    this.daysSaturday = daysSaturday;
    this.daysSunday = daysSunday;
    this.daysThursday = daysThursday;
    this.daysTuesday = daysTuesday;
    this.daysWednesday = daysWednesday;
    this.onOffSwitch = onOffSwitch;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlarmclockentryListContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the row is neither given parent layout params nor
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlarmclockentryListContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, is only used for layout params; attaching happens below so `bind`
    // always receives the row's own root.
    View root = inflater.inflate(R.layout.alarmclockentry_list_content, parent, false);
    // Requires a non-null parent when `attachToParent` is true, since `addView` is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * `rootView` must be a `ConstraintLayout` with all ten ids below it; the cast at construction
   * throws `ClassCastException` otherwise.
   */
  @NonNull
  public static AlarmclockentryListContentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Each null lookup breaks out with `id` left at the id just tried. The days are checked
    // alphabetically, Friday to Wednesday, so that order decides which id is reported first.
    missingId: {
      id = R.id.alarm_clock_time;
      TextView alarmClockTime = ViewBindings.findChildViewById(rootView, id);
      if (alarmClockTime == null) {
        break missingId;
      }

      id = R.id.channel_name;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      id = R.id.days_friday;
      TextView daysFriday = ViewBindings.findChildViewById(rootView, id);
      if (daysFriday == null) {
        break missingId;
      }

      id = R.id.days_monday;
      TextView daysMonday = ViewBindings.findChildViewById(rootView, id);
      if (daysMonday == null) {
        break missingId;
      }

      id = R.id.days_saturday;
      TextView daysSaturday = ViewBindings.findChildViewById(rootView, id);
      if (daysSaturday == null) {
        break missingId;
      }

      id = R.id.days_sunday;
      TextView daysSunday = ViewBindings.findChildViewById(rootView, id);
      if (daysSunday == null) {
        break missingId;
      }

      id = R.id.days_thursday;
      TextView daysThursday = ViewBindings.findChildViewById(rootView, id);
      if (daysThursday == null) {
        break missingId;
      }

      id = R.id.days_tuesday;
      TextView daysTuesday = ViewBindings.findChildViewById(rootView, id);
      if (daysTuesday == null) {
        break missingId;
      }

      id = R.id.days_wednesday;
      TextView daysWednesday = ViewBindings.findChildViewById(rootView, id);
      if (daysWednesday == null) {
        break missingId;
      }

      id = R.id.on_off_switch;
      Switch onOffSwitch = ViewBindings.findChildViewById(rootView, id);
      if (onOffSwitch == null) {
        break missingId;
      }

      // Reached only after all ten lookups returned non-null views.
      return new AlarmclockentryListContentBinding((ConstraintLayout) rootView, alarmClockTime,
          channelName, daysFriday, daysMonday, daysSaturday, daysSunday, daysThursday, daysTuesday,
          daysWednesday, onOffSwitch);
    }
    // For example, a row lacking `days_monday` breaks with `id` equal to `R.id.days_monday`, and
    // the message ends with that id's full "package:id/days_monday" name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
