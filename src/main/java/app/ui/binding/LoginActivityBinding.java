/*
 * Binds the layout R.layout.login__activity, a ConstraintLayout root with three text views, a
 * checkbox, two edit texts, a Guideline and two plain Views, to public final fields. The
 * one-argument inflate delegates to the three-argument one with no parent, and that one inflates
 * the layout and passes the root to bind. bind finds all nine IDs in alphabetical order and throws
 * NullPointerException naming the first one that is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.solrerio.android.solrerio.R;

public final class LoginActivityBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts its argument to ConstraintLayout only after all lookups pass.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The btn_ fields are AppCompatTextView, not button classes, so the layout must declare text
   * views under these IDs for the casts in bind to succeed.
   */
  @NonNull
  public final AppCompatTextView btnUlaFindIdPwd;

  @NonNull
  public final AppCompatTextView btnUlaJoin;

  @NonNull
  public final AppCompatTextView btnUlaLogin;

  @NonNull
  public final AppCompatCheckBox cbUlaAutoSave;

  @NonNull
  public final AppCompatEditText etUlaLoginInputId;

  @NonNull
  public final AppCompatEditText etUlaLoginInputPwd;

  /**
   * Guideline is a View subclass from ConstraintLayout, so it takes part in the ID lookup like any
   * other child and must be present.
   */
  @NonNull
  public final Guideline guilUlaVerCenter;

  /**
   * Plain View fields accept any widget class under their IDs.
   */
  @NonNull
  public final View vUlaLoginInputBg;

  @NonNull
  public final View vUlaLoginInputVertCenterLine;

  private LoginActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView btnUlaFindIdPwd, @NonNull AppCompatTextView btnUlaJoin,
      @NonNull AppCompatTextView btnUlaLogin, @NonNull AppCompatCheckBox cbUlaAutoSave,
      @NonNull AppCompatEditText etUlaLoginInputId, @NonNull AppCompatEditText etUlaLoginInputPwd,
      @NonNull Guideline guilUlaVerCenter, @NonNull View vUlaLoginInputBg,
      @NonNull View vUlaLoginInputVertCenterLine) {
    this.rootView = rootView;
    this.btnUlaFindIdPwd = btnUlaFindIdPwd;
    this.btnUlaJoin = btnUlaJoin;
    this.btnUlaLogin = btnUlaLogin;
    this.cbUlaAutoSave = cbUlaAutoSave;
    this.etUlaLoginInputId = etUlaLoginInputId;
    this.etUlaLoginInputPwd = etUlaLoginInputPwd;
    this.guilUlaVerCenter = guilUlaVerCenter;
    this.vUlaLoginInputBg = vUlaLoginInputBg;
    this.vUlaLoginInputVertCenterLine = vUlaLoginInputVertCenterLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so no layout params come from a parent and the addView branch
   * is skipped, which keeps the null parent from being dereferenced.
   */
  @NonNull
  public static LoginActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached and attached below only when asked.
    View root = inflater.inflate(R.layout.login__activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginActivityBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup jump straight to the error, with id already set to
    // the ID just tried.
    missingId: {
      id = R.id.btn_ula_find_id_pwd;
      AppCompatTextView btnUlaFindIdPwd = ViewBindings.findChildViewById(rootView, id);
      if (btnUlaFindIdPwd == null) {
        break missingId;
      }

      id = R.id.btn_ula_join;
      AppCompatTextView btnUlaJoin = ViewBindings.findChildViewById(rootView, id);
      if (btnUlaJoin == null) {
        break missingId;
      }

      id = R.id.btn_ula_login;
      AppCompatTextView btnUlaLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnUlaLogin == null) {
        break missingId;
      }

      id = R.id.cb_ula_auto_save;
      AppCompatCheckBox cbUlaAutoSave = ViewBindings.findChildViewById(rootView, id);
      if (cbUlaAutoSave == null) {
        break missingId;
      }

      id = R.id.et_ula_login_input_id;
      AppCompatEditText etUlaLoginInputId = ViewBindings.findChildViewById(rootView, id);
      if (etUlaLoginInputId == null) {
        break missingId;
      }

      id = R.id.et_ula_login_input_pwd;
      AppCompatEditText etUlaLoginInputPwd = ViewBindings.findChildViewById(rootView, id);
      if (etUlaLoginInputPwd == null) {
        break missingId;
      }

      // If both edit texts are found but the guideline is not, id is R.id.guil_ula_ver_center at
      // the break and the message names it.
      id = R.id.guil_ula_ver_center;
      Guideline guilUlaVerCenter = ViewBindings.findChildViewById(rootView, id);
      if (guilUlaVerCenter == null) {
        break missingId;
      }

      id = R.id.v_ula_login_input_bg;
      View vUlaLoginInputBg = ViewBindings.findChildViewById(rootView, id);
      if (vUlaLoginInputBg == null) {
        break missingId;
      }

      id = R.id.v_ula_login_input_vert_center_line;
      View vUlaLoginInputVertCenterLine = ViewBindings.findChildViewById(rootView, id);
      if (vUlaLoginInputVertCenterLine == null) {
        break missingId;
      }

      // All nine children were found. The fields are stored in the constructor's parameter order,
      // which matches this argument list.
      return new LoginActivityBinding((ConstraintLayout) rootView, btnUlaFindIdPwd, btnUlaJoin,
          btnUlaLogin, cbUlaAutoSave, etUlaLoginInputId, etUlaLoginInputPwd, guilUlaVerCenter,
          vUlaLoginInputBg, vUlaLoginInputVertCenterLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
