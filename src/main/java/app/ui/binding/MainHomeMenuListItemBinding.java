/*
 * Binds the badge, icon and title of one menu cell. inflate creates the cell and passes it to
 * bind, which finds the three views under the root by id. bind either returns a binding whose
 * fields are all non-null or throws, naming the first id it could not find. getRoot returns the
 * FrameLayout the views were found under.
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

/**
 * One menu cell of the home and others menu grids, R.layout.main__home_menu_list_item.
 */
public final class MainHomeMenuListItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatTextView badge;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final AppCompatTextView title;

  private MainHomeMenuListItemBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatTextView badge, @NonNull AppCompatImageView icon,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.badge = badge;
    this.icon = icon;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainHomeMenuListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The cell is inflated with the parent but left detached, so it gets layout params fitting the
    // parent. It is added only when attachToParent is set, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.main__home_menu_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainHomeMenuListItemBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run badge, icon, then title. The first one missing ends the block with id left
    // at its id, and that id is what the exception reports.
    missingId: {
      id = R.id.tv_mhmli_badge;
      AppCompatTextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.iv_mhmli_icon;
      AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.tv_mhmli_title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // rootView must be a FrameLayout, or this cast throws ClassCastException.
      return new MainHomeMenuListItemBinding((FrameLayout) rootView, badge, icon, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
