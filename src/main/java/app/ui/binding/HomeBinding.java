/*
 * Binds the single button of the home title layout. inflate builds the layout and passes it to
 * bind. bind looks the button up by id, and when it is absent throws with the id's resource name.
 * Otherwise the binding keeps the root and the button.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.solrerio.android.solrerio.R;

/**
 * Top title of the home tab, R.layout.main__home.
 */
public final class HomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView testMenuButton;

  private HomeBinding(@NonNull LinearLayout rootView, @NonNull AppCompatTextView testMenuButton) {
    this.rootView = rootView;
    this.testMenuButton = testMenuButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached so it takes layout params for the parent. attachToParent then
    // adds it, which needs a non-null parent.
    View root = inflater.inflate(R.layout.main__home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_mh_test_menu;
      AppCompatTextView testMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (testMenuButton == null) {
        break missingId;
      }

      // Throws ClassCastException unless rootView is a LinearLayout.
      return new HomeBinding((LinearLayout) rootView, testMenuButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
