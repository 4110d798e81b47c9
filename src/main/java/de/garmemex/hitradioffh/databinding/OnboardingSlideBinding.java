/*
 * Gives typed access to the fifteen views of an onboarding slide layout whose root is a
 * ConstraintLayout. Callers either inflate the layout through an inflate overload or hand an
 * existing root to bind. bind resolves each ID in a fixed order, aborts on the first missing one
 * with an exception naming it, and otherwise passes every view to the private constructor. One
 * binding type covers all slide content, including the page-3 title, body and lock image and the
 * login, next and do-not-show-again controls. Any layout bound with it must therefore contain
 * every one of these views.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import de.garmemex.hitradioffh.R;

/**
 * The root is not exposed as a separate public field; it is reachable only through getRoot, and
 * all other views are final public fields set once.
 */
public final class OnboardingSlideBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View background;

  @NonNull
  public final View backgroundFull;

  @NonNull
  public final MaterialButton buttonLoginRegister;

  @NonNull
  public final MaterialButton buttonNext;

  @NonNull
  public final MaterialCheckBox checkboxDoNotShowAgain;

  /**
   * The guidelines serve only as anchors for layout constraints, yet they are required like any
   * visible view. Removing one from the layout makes bind throw.
   */
  @NonNull
  public final Guideline guidelineEnd;

  @NonNull
  public final Guideline guidelineStart;

  @NonNull
  public final ImageView imageViewOnboardingSlide;

  @NonNull
  public final ImageView imageViewPage3LockWithStars;

  @NonNull
  public final TextView textViewBody;

  @NonNull
  public final TextView textViewContinueWithoutLogin;

  @NonNull
  public final TextView textViewDoNotShowAgain;

  @NonNull
  public final TextView textViewPage3Body;

  @NonNull
  public final TextView textViewPage3Title;

  @NonNull
  public final TextView textViewTitle;

  /**
   * Private, so every instance comes from bind, which has already checked each argument for null
   * before calling here.
   */
  private OnboardingSlideBinding(@NonNull ConstraintLayout rootView, @NonNull View background,
      @NonNull View backgroundFull, @NonNull MaterialButton buttonLoginRegister,
      @NonNull MaterialButton buttonNext, @NonNull MaterialCheckBox checkboxDoNotShowAgain,
      @NonNull Guideline guidelineEnd, @NonNull Guideline guidelineStart,
      @NonNull ImageView imageViewOnboardingSlide,
      @NonNull ImageView imageViewPage3LockWithStars, @NonNull TextView textViewBody,
      @NonNull TextView textViewContinueWithoutLogin, @NonNull TextView textViewDoNotShowAgain,
      @NonNull TextView textViewPage3Body, @NonNull TextView textViewPage3Title,
      @NonNull TextView textViewTitle) {
    this.rootView = rootView;
    this.background = background;
    this.backgroundFull = backgroundFull;
    this.buttonLoginRegister = buttonLoginRegister;
    this.buttonNext = buttonNext;
    this.checkboxDoNotShowAgain = checkboxDoNotShowAgain;
    this.guidelineEnd = guidelineEnd;
    this.guidelineStart = guidelineStart;
    this.imageViewOnboardingSlide = imageViewOnboardingSlide;
    this.imageViewPage3LockWithStars = imageViewPage3LockWithStars;
    this.textViewBody = textViewBody;
    this.textViewContinueWithoutLogin = textViewContinueWithoutLogin;
    this.textViewDoNotShowAgain = textViewDoNotShowAgain;
    this.textViewPage3Body = textViewPage3Body;
    this.textViewPage3Title = textViewPage3Title;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingSlideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingSlideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false; the parent only gives the root its layout params. Attaching is the
    // explicit addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.onboarding_slide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingSlideBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup, so after a break it still holds the ID that failed. The
    // code after the block uses it to build the message.
    int id;
    // Checks follow the order of the fields, from background to textViewTitle. When several views
    // are missing, only the earliest in that order is reported.
    missingId: {
      id = R.id.background;
      View background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.backgroundFull;
      View backgroundFull = ViewBindings.findChildViewById(rootView, id);
      if (backgroundFull == null) {
        break missingId;
      }

      id = R.id.buttonLoginRegister;
      MaterialButton buttonLoginRegister = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoginRegister == null) {
        break missingId;
      }

      id = R.id.buttonNext;
      MaterialButton buttonNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonNext == null) {
        break missingId;
      }

      id = R.id.checkboxDoNotShowAgain;
      MaterialCheckBox checkboxDoNotShowAgain = ViewBindings.findChildViewById(rootView, id);
      if (checkboxDoNotShowAgain == null) {
        break missingId;
      }

      id = R.id.guidelineEnd;
      // The found view is cast to Guideline at this assignment. A view of another class under this
      // ID throws ClassCastException instead of taking the missing-view path.
      Guideline guidelineEnd = ViewBindings.findChildViewById(rootView, id);
      if (guidelineEnd == null) {
        break missingId;
      }

      id = R.id.guidelineStart;
      Guideline guidelineStart = ViewBindings.findChildViewById(rootView, id);
      if (guidelineStart == null) {
        break missingId;
      }

      id = R.id.imageViewOnboardingSlide;
      ImageView imageViewOnboardingSlide = ViewBindings.findChildViewById(rootView, id);
      if (imageViewOnboardingSlide == null) {
        break missingId;
      }

      id = R.id.imageViewPage3LockWithStars;
      ImageView imageViewPage3LockWithStars = ViewBindings.findChildViewById(rootView, id);
      if (imageViewPage3LockWithStars == null) {
        break missingId;
      }

      id = R.id.textViewBody;
      TextView textViewBody = ViewBindings.findChildViewById(rootView, id);
      if (textViewBody == null) {
        break missingId;
      }

      id = R.id.textViewContinueWithoutLogin;
      TextView textViewContinueWithoutLogin = ViewBindings.findChildViewById(rootView, id);
      if (textViewContinueWithoutLogin == null) {
        break missingId;
      }

      id = R.id.textViewDoNotShowAgain;
      TextView textViewDoNotShowAgain = ViewBindings.findChildViewById(rootView, id);
      if (textViewDoNotShowAgain == null) {
        break missingId;
      }

      id = R.id.textViewPage3Body;
      TextView textViewPage3Body = ViewBindings.findChildViewById(rootView, id);
      if (textViewPage3Body == null) {
        break missingId;
      }

      id = R.id.textViewPage3Title;
      TextView textViewPage3Title = ViewBindings.findChildViewById(rootView, id);
      if (textViewPage3Title == null) {
        break missingId;
      }

      id = R.id.textViewTitle;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups returned views. The cast requires the root itself
      // to be a ConstraintLayout, otherwise ClassCastException is thrown here.
      return new OnboardingSlideBinding((ConstraintLayout) rootView, background, backgroundFull,
          buttonLoginRegister, buttonNext, checkboxDoNotShowAgain, guidelineEnd, guidelineStart,
          imageViewOnboardingSlide, imageViewPage3LockWithStars, textViewBody,
          textViewContinueWithoutLogin, textViewDoNotShowAgain, textViewPage3Body,
          textViewPage3Title, textViewTitle);
    }
    // getResourceName maps the failed numeric ID to its package:type/entry name, so the message
    // shows, for example, an entry ending in id/buttonNext instead of a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException, so bind never returns a binding with an
    // unset field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
