/*
 * Wraps the single image view of R.layout.main__home_event_banner_list_item. inflate builds the
 * item from that layout and passes its root to bind. bind finds the image by ID and returns the
 * holder, or throws NullPointerException with the ID's resource name if the image is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.solrerio.android.solrerio.R;

public final class HomeEventBannerListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView ivMhebliEventBanner;

  /**
   * Private, so instances come only from bind, after the lookup has succeeded.
   */
  private HomeEventBannerListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView ivMhebliEventBanner) {
    this.rootView = rootView;
    this.ivMhebliEventBanner = ivMhebliEventBanner;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeEventBannerListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.main__home_event_banner_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeEventBannerListItemBinding bind(@NonNull View rootView) {
    int id;
    // With only one lookup, the only ID this block can report is iv_mhebli_event_banner. The root
    // itself must be a ConstraintLayout, or the cast on return throws ClassCastException.
    missingId: {
      id = R.id.iv_mhebli_event_banner;
      AppCompatImageView ivMhebliEventBanner = ViewBindings.findChildViewById(rootView, id);
      if (ivMhebliEventBanner == null) {
        break missingId;
      }

      return new HomeEventBannerListItemBinding((ConstraintLayout) rootView, ivMhebliEventBanner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
