/*
 * Gives typed access to the views of the hamburger menu header layout, whose root is a
 * ConstraintLayout. A caller can inflate the layout through either inflate overload, both of which
 * end in bind, or can pass an already inflated root to bind directly. bind looks up each required
 * child by ID and stops at the first one that is absent. Otherwise it hands every found view to
 * the private constructor, which stores them in final public fields. Once built, the binding never
 * changes, and getRoot returns the same ConstraintLayout that was bound.
 */
package de.garmemex.hitradioffh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.garmemex.hitradioffh.R;
import de.garmemex.hitradioffh.menu.GamificationProgressView;

/**
 * Holds one reference per required view and is fixed after construction. A binding therefore
 * belongs to the single view tree it was bound to and must be rebuilt if that tree is inflated
 * again.
 */
public final class HamburgerMenuHeaderBinding implements ViewBinding {
  /**
   * Kept private and reachable only through getRoot. It is the same object as hamburgerMenuHeader,
   * because bind passes the root cast to ConstraintLayout for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View filler;

  @NonNull
  public final ImageView gamificationLock;

  @NonNull
  public final ImageView gamificationLockUnlocked;

  @NonNull
  public final GamificationProgressView gamificationProgress;

  @NonNull
  public final ConstraintLayout hamburgerMenuHeader;

  @NonNull
  public final View headerDivider;

  @NonNull
  public final LinearLayout navdraverLoginContainer;

  @NonNull
  public final LinearLayoutCompat navdraverLoginContainerSettings;

  @NonNull
  public final LinearLayout navdraverRegisterContainer;

  @NonNull
  public final Button navdrawerLogin;

  @NonNull
  public final Button navdrawerLoginSettings;

  @NonNull
  public final ImageView navdrawerProfileImage;

  @NonNull
  public final Button navdrawerRegister;

  @NonNull
  public final View profileDivider;

  @NonNull
  public final TextView userName;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null
   * before calling here.
   */
  private HamburgerMenuHeaderBinding(@NonNull ConstraintLayout rootView, @NonNull View filler,
      @NonNull ImageView gamificationLock, @NonNull ImageView gamificationLockUnlocked,
      @NonNull GamificationProgressView gamificationProgress,
      @NonNull ConstraintLayout hamburgerMenuHeader, @NonNull View headerDivider,
      @NonNull LinearLayout navdraverLoginContainer,
      @NonNull LinearLayoutCompat navdraverLoginContainerSettings,
      @NonNull LinearLayout navdraverRegisterContainer, @NonNull Button navdrawerLogin,
      @NonNull Button navdrawerLoginSettings, @NonNull ImageView navdrawerProfileImage,
      @NonNull Button navdrawerRegister, @NonNull View profileDivider, @NonNull TextView userName) {
    this.rootView = rootView;
    this.filler = filler;
    this.gamificationLock = gamificationLock;
    this.gamificationLockUnlocked = gamificationLockUnlocked;
    this.gamificationProgress = gamificationProgress;
    this.hamburgerMenuHeader = hamburgerMenuHeader;
    this.headerDivider = headerDivider;
    this.navdraverLoginContainer = navdraverLoginContainer;
    this.navdraverLoginContainerSettings = navdraverLoginContainerSettings;
    this.navdraverRegisterContainer = navdraverRegisterContainer;
    this.navdrawerLogin = navdrawerLogin;
    this.navdrawerLoginSettings = navdrawerLoginSettings;
    this.navdrawerProfileImage = navdrawerProfileImage;
    this.navdrawerRegister = navdrawerRegister;
    this.profileDivider = profileDivider;
    this.userName = userName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout params from a
   * container; the caller must add it somewhere itself.
   */
  @NonNull
  public static HamburgerMenuHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HamburgerMenuHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent is passed only so the root's layout params are
    // built for it, and attaching is done by the explicit addView below. When attachToParent is
    // true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.hamburger_menu_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HamburgerMenuHeaderBinding bind(@NonNull View rootView) {
    // id always holds the ID tried last. When a lookup fails and control leaves the labeled block,
    // the code after it can therefore name exactly which view was missing.
    int id;
    // Lookups run in a fixed order and stop at the first null. If both filler and user_name were
    // absent, only filler would be reported.
    missingId: {
      id = R.id.filler;
      View filler = ViewBindings.findChildViewById(rootView, id);
      if (filler == null) {
        break missingId;
      }

      id = R.id.gamificationLock;
      // The result's type is taken from the variable, so a view of another class under this ID
      // fails with ClassCastException at this assignment instead of producing null.
      ImageView gamificationLock = ViewBindings.findChildViewById(rootView, id);
      if (gamificationLock == null) {
        break missingId;
      }

      id = R.id.gamificationLockUnlocked;
      ImageView gamificationLockUnlocked = ViewBindings.findChildViewById(rootView, id);
      if (gamificationLockUnlocked == null) {
        break missingId;
      }

      id = R.id.gamificationProgress;
      GamificationProgressView gamificationProgress = ViewBindings.findChildViewById(rootView, id);
      if (gamificationProgress == null) {
        break missingId;
      }

      // The header container is the root itself, so it is cast rather than looked up. A root that
      // is not a ConstraintLayout throws ClassCastException here, before any later lookup runs.
      ConstraintLayout hamburgerMenuHeader = (ConstraintLayout) rootView;

      id = R.id.header_divider;
      View headerDivider = ViewBindings.findChildViewById(rootView, id);
      if (headerDivider == null) {
        break missingId;
      }

      id = R.id.navdraver_login_container;
      LinearLayout navdraverLoginContainer = ViewBindings.findChildViewById(rootView, id);
      if (navdraverLoginContainer == null) {
        break missingId;
      }

      id = R.id.navdraver_login_container_settings;
      LinearLayoutCompat navdraverLoginContainerSettings = ViewBindings.findChildViewById(rootView, id);
      if (navdraverLoginContainerSettings == null) {
        break missingId;
      }

      id = R.id.navdraver_register_container;
      LinearLayout navdraverRegisterContainer = ViewBindings.findChildViewById(rootView, id);
      if (navdraverRegisterContainer == null) {
        break missingId;
      }

      id = R.id.navdrawer_login;
      Button navdrawerLogin = ViewBindings.findChildViewById(rootView, id);
      if (navdrawerLogin == null) {
        break missingId;
      }

      id = R.id.navdrawer_login_settings;
      Button navdrawerLoginSettings = ViewBindings.findChildViewById(rootView, id);
      if (navdrawerLoginSettings == null) {
        break missingId;
      }

      id = R.id.navdrawer_profile_image;
      ImageView navdrawerProfileImage = ViewBindings.findChildViewById(rootView, id);
      if (navdrawerProfileImage == null) {
        break missingId;
      }

      id = R.id.navdrawer_register;
      Button navdrawerRegister = ViewBindings.findChildViewById(rootView, id);
      if (navdrawerRegister == null) {
        break missingId;
      }

      id = R.id.profile_divider;
      View profileDivider = ViewBindings.findChildViewById(rootView, id);
      if (profileDivider == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded. rootView is stored both as the private
      // root and, through hamburgerMenuHeader, as a public field.
      return new HamburgerMenuHeaderBinding((ConstraintLayout) rootView, filler, gamificationLock,
          gamificationLockUnlocked, gamificationProgress, hamburgerMenuHeader, headerDivider,
          navdraverLoginContainer, navdraverLoginContainerSettings, navdraverRegisterContainer,
          navdrawerLogin, navdrawerLoginSettings, navdrawerProfileImage, navdrawerRegister,
          profileDivider, userName);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its
    // package:type/entry name, for example one ending in id/user_name, so the message names the
    // layout entry instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so nothing partial is ever returned, and a caller catching
    // that type also catches a layout that lacks a required view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
