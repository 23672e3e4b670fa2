/*
 * Wraps the views of the menu tab layout so that callers can reach them as fields. inflate creates
 * the layout and hands its root to bind. bind searches the root's descendants for each id and
 * builds the binding only when all seven views are present, so every field stays non-null for the
 * binding's life. getRoot gives back the same root that bind was handed.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.solrerio.android.solrerio.R;

/**
 * Holds the views of the others tab, R.layout.main__fragment_menu.
 */
public final class FragmentMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView btnLoginLogout;

  @NonNull
  public final AppCompatTextView btnMemberModify;

  @NonNull
  public final AppCompatTextView btnNotice;

  @NonNull
  public final AppCompatTextView btnServiceInquire;

  @NonNull
  public final GridView gridMenu;

  @NonNull
  public final AppCompatTextView tvMemberType;

  @NonNull
  public final AppCompatTextView tvNickname;

  private FragmentMenuBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView btnLoginLogout, @NonNull AppCompatTextView btnMemberModify,
      @NonNull AppCompatTextView btnNotice, @NonNull AppCompatTextView btnServiceInquire,
      @NonNull GridView gridMenu, @NonNull AppCompatTextView tvMemberType,
      @NonNull AppCompatTextView tvNickname) {
    this.rootView = rootView;
    this.btnLoginLogout = btnLoginLogout;
    this.btnMemberModify = btnMemberModify;
    this.btnNotice = btnNotice;
    this.btnServiceInquire = btnServiceInquire;
    this.gridMenu = gridMenu;
    this.tvMemberType = tvMemberType;
    this.tvNickname = tvNickname;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against the parent but left detached, so its layout params suit that
    // parent. addView attaches it only on request, and a null parent with attachToParent set fails
    // at that call.
    View root = inflater.inflate(R.layout.main__fragment_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMenuBinding bind(@NonNull View rootView) {
    int id;
    // Each id is assigned before its lookup. A missing view breaks out of this block with id
    // naming that view, which the exception then reports. The order of the lookups decides which
    // id is reported when several views are absent.
    missingId: {
      id = R.id.btn_mfm_login_logout;
      AppCompatTextView btnLoginLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginLogout == null) {
        break missingId;
      }

      id = R.id.btn_mfm_member_modify;
      AppCompatTextView btnMemberModify = ViewBindings.findChildViewById(rootView, id);
      if (btnMemberModify == null) {
        break missingId;
      }

      id = R.id.btn_mfm_notice;
      AppCompatTextView btnNotice = ViewBindings.findChildViewById(rootView, id);
      if (btnNotice == null) {
        break missingId;
      }

      id = R.id.btn_mfm_service_inquire;
      AppCompatTextView btnServiceInquire = ViewBindings.findChildViewById(rootView, id);
      if (btnServiceInquire == null) {
        break missingId;
      }

      // The lookup result is cast to GridView at this assignment, so a view with this id of
      // another type throws ClassCastException here rather than at first use.
      id = R.id.gv_mfm_menu;
      GridView gridMenu = ViewBindings.findChildViewById(rootView, id);
      if (gridMenu == null) {
        break missingId;
      }

      id = R.id.tv_mfm_member_type;
      AppCompatTextView tvMemberType = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberType == null) {
        break missingId;
      }

      id = R.id.tv_mfm_nickname;
      AppCompatTextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      // Throws ClassCastException unless rootView is a LinearLayout.
      return new FragmentMenuBinding((LinearLayout) rootView, btnLoginLogout, btnMemberModify,
          btnNotice, btnServiceInquire, gridMenu, tvMemberType, tvNickname);
    }
    // getResourceName gives the id's full name in the package:type/entry form, so the message
    // identifies the layout's missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
