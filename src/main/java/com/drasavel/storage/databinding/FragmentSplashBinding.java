/*
 * Binds the splash layout to typed fields. inflate inflates fragment_splash, optionally adds it to
 * a parent, and hands the root to bind. bind looks up each required child by ID and builds the
 * binding. The root view fills both rootView and constraintLayout, so both fields hold the same
 * ConstraintLayout. A missing child stops construction with an exception naming that ID.
 */
package com.drasavel.storage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasavel.storage.R;
import com.drasavel.storage.views.CustomButton;
import com.drasavel.storage.views.CustomTextView;

public final class FragmentSplashBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final CustomButton helpButton;

  @NonNull
  public final CustomButton locationButton;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final CustomButton rentButton;

  @NonNull
  public final CustomTextView taglineView;

  @NonNull
  public final CustomButton tenantButton;

  private FragmentSplashBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout constraintLayout, @NonNull CustomButton helpButton,
      @NonNull CustomButton locationButton, @NonNull ImageView logo,
      @NonNull CustomButton rentButton, @NonNull CustomTextView taglineView,
      @NonNull CustomButton tenantButton) {
    this.rootView = rootView;
    this.constraintLayout = constraintLayout;
    this.helpButton = helpButton;
    this.locationButton = locationButton;
    this.logo = logo;
    this.rentButton = rentButton;
    this.taglineView = taglineView;
    this.tenantButton = tenantButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSplashBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and adding the view afterwards matches attaching during inflation; a
    // true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSplashBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID before searching, so a break out of this block leaves id naming
    // the first view not found, checked in the order help, location, logo, rent, tagline, tenant.
    missingId: {
      // The root must itself be a ConstraintLayout, otherwise this cast throws ClassCastException
      // before any child is checked.
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

      id = R.id.help_button;
      CustomButton helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.location_button;
      CustomButton locationButton = ViewBindings.findChildViewById(rootView, id);
      if (locationButton == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.rent_button;
      CustomButton rentButton = ViewBindings.findChildViewById(rootView, id);
      if (rentButton == null) {
        break missingId;
      }

      id = R.id.tagline_view;
      CustomTextView taglineView = ViewBindings.findChildViewById(rootView, id);
      if (taglineView == null) {
        break missingId;
      }

      id = R.id.tenant_button;
      CustomButton tenantButton = ViewBindings.findChildViewById(rootView, id);
      if (tenantButton == null) {
        break missingId;
      }

      return new FragmentSplashBinding((ConstraintLayout) rootView, constraintLayout, helpButton,
          locationButton, logo, rentButton, taglineView, tenantButton);
    }
    // getResourceName gives the full package:type/entry name, for example
    // com.drasavel.storage:id/logo when the logo is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
