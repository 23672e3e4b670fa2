/*
 * Binds the settings button and title text of the others tab header. inflate builds the layout and
 * passes its root to bind. bind finds both views by id and builds the binding only when both are
 * present, otherwise it throws naming the missing id. getRoot returns that root.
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
 * Top title of the others tab, R.layout.main__others.
 */
public final class OthersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView settingsButton;

  @NonNull
  public final AppCompatTextView titleView;

  private OthersBinding(@NonNull LinearLayout rootView, @NonNull AppCompatTextView settingsButton,
      @NonNull AppCompatTextView titleView) {
    this.rootView = rootView;
    this.settingsButton = settingsButton;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OthersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the root takes the parent's layout params. The manual addView then
    // needs a non-null parent whenever attachToParent is set.
    View root = inflater.inflate(R.layout.main__others, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OthersBinding bind(@NonNull View rootView) {
    int id;
    // The settings button is searched before the title, so when both are missing the settings id
    // is the one reported.
    missingId: {
      id = R.id.btn_mo_settings;
      AppCompatTextView settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.tv_mo_title;
      AppCompatTextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // Throws ClassCastException unless rootView is a LinearLayout.
      return new OthersBinding((LinearLayout) rootView, settingsButton, titleView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
