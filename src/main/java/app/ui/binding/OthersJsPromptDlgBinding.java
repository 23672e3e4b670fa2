/*
 * Binds the views of the JavaScript prompt dialog. inflate creates the layout and passes its root
 * to bind. bind looks up each view by id in a fixed order and returns a binding only when every
 * one was found, so callers can use every field without null checks. On the first missing view it
 * throws, naming that view's resource id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.solrerio.android.solrerio.R;

/**
 * Views of the JavaScript prompt dialog, R.layout.others__js_prompt_dlg.
 */
public final class OthersJsPromptDlgBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton cancelButton;

  @NonNull
  public final AppCompatEditText input;

  @NonNull
  public final AppCompatTextView message;

  @NonNull
  public final AppCompatButton okButton;

  @NonNull
  public final AppCompatTextView title;

  private OthersJsPromptDlgBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton cancelButton, @NonNull AppCompatEditText input,
      @NonNull AppCompatTextView message, @NonNull AppCompatButton okButton,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.input = input;
    this.message = message;
    this.okButton = okButton;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OthersJsPromptDlgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to compute layout params for the detached root. It is added by
    // addView when attachToParent is set, so a null parent is allowed only when that flag is
    // false.
    View root = inflater.inflate(R.layout.others__js_prompt_dlg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OthersJsPromptDlgBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the view being searched. Breaking out of the labeled block on a null lookup leaves
    // id at that view, which the code after the block turns into the exception message. The views
    // after it are never searched.
    missingId: {
      id = R.id.btn_ojpd_cancel;
      AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.et_ojpd_input;
      // The result is cast to AppCompatEditText here, so a view under this id of another type
      // throws ClassCastException at this line.
      AppCompatEditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.tv_ojpd_message;
      AppCompatTextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.btn_ojpd_ok;
      AppCompatButton okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.tv_ojpd_title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Throws ClassCastException unless rootView is a LinearLayout.
      return new OthersJsPromptDlgBinding((LinearLayout) rootView, cancelButton, input, message,
          okButton, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
