/*
 * Binds one bottom tab's views. inflate builds the tab layout and passes its root to bind. bind
 * finds the badge, icon and label under that root by id and returns a binding only when all three
 * exist, so its fields are never null. Otherwise it throws naming the first missing id. getRoot
 * returns the FrameLayout root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.solrerio.android.solrerio.R;
import kr.co.solrerio.android.solrerio.ui.etc.BadgeView;

/**
 * Holds the icon, label and badge of one bottom tab of R.layout.main__tab_item.
 */
public final class TabItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BadgeView badgeView;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final AppCompatTextView label;

  private TabItemBinding(@NonNull FrameLayout rootView, @NonNull BadgeView badgeView,
      @NonNull AppCompatImageView icon, @NonNull AppCompatTextView label) {
    this.rootView = rootView;
    this.badgeView = badgeView;
    this.icon = icon;
    this.label = label;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tab is inflated detached so it gets layout params for the parent. It is added only when
    // attachToParent is set, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.main__tab_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The badge is looked up first, so a layout lacking several of these views reports the
      // badge's id.
      id = R.id.main__tab_badge;
      BadgeView badgeView = ViewBindings.findChildViewById(rootView, id);
      if (badgeView == null) {
        break missingId;
      }

      id = R.id.main__tab_icon;
      AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.main__tab_label;
      AppCompatTextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // rootView must be a FrameLayout, or this cast throws ClassCastException.
      return new TabItemBinding((FrameLayout) rootView, badgeView, icon, label);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
