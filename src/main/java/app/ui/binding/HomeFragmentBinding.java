/*
 * Binds the home screen layout R.layout.main__home_fragment to one object with a public final
 * field per view. Its ConstraintLayout root holds a NestedScrollView, two SyInfiniteViewPager2
 * pagers, a GridView, a nested ConstraintLayout, a CardView and many image, text and plain View
 * children. inflate creates the hierarchy and hands its root to bind. bind looks up all
 * thirty-seven required IDs one after another, stopping at the first absent one, and only after
 * that calls the private constructor, so a binding that is returned never has a null field. A
 * missing ID aborts with a NullPointerException carrying that ID's resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.solrerio.android.solrerio.R;
import kr.pe.syyeop.android.util.ui.SyInfiniteViewPager2;

public final class HomeFragmentBinding implements ViewBinding {
  /**
   * Set from the view given to bind and cast to ConstraintLayout there, so a layout whose root is
   * another class fails with ClassCastException when the binding is constructed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as plain View, like the other View-typed fields, so bind accepts any widget class under
   * this ID and callers get only View methods without a cast.
   */
  @NonNull
  public final View btnMhfNatureLoginCode;

  @NonNull
  public final View btnMhfNatureLoginQr;

  /**
   * Must be an AppCompatImageView or a subclass in the layout, because the assignment in bind
   * casts the found view to that type.
   */
  @NonNull
  public final AppCompatImageView btnMhfUdrAcademy;

  @NonNull
  public final View btnMhfUserCoin;

  @NonNull
  public final View btnMhfUserInfo;

  @NonNull
  public final View btnMhfUserPoint;

  @NonNull
  public final AppCompatImageView btnMhfUserPointPurchase;

  /**
   * Declared as an AppCompatButton, while the neighbouring purchase field is an
   * AppCompatImageView; bind requires both IDs to be present at once, each with its own class.
   */
  @NonNull
  public final AppCompatButton btnMhfUserPointPurchaseKo;

  @NonNull
  public final View btnMhfUserScreenSettings;

  /**
   * Must be an androidx CardView for the cast in bind to succeed; a plain FrameLayout under this
   * ID would fail.
   */
  @NonNull
  public final CardView cvMhfUserImageMask;

  /**
   * A framework GridView rather than an AppCompat or androidx widget; this class sets no adapter
   * on it.
   */
  @NonNull
  public final GridView gvMhfFavoriteMenu;

  @NonNull
  public final AppCompatImageView ivMhfNatureLoginCodeIcon;

  @NonNull
  public final AppCompatImageView ivMhfNatureLoginQrIcon;

  @NonNull
  public final AppCompatImageView ivMhfUserCoinIcon;

  @NonNull
  public final AppCompatImageView ivMhfUserImage;

  @NonNull
  public final AppCompatImageView ivMhfUserInfoIcon;

  @NonNull
  public final AppCompatImageView ivMhfUserPointIcon;

  @NonNull
  public final AppCompatImageView ivMhfUserScreenSettingsIcon;

  /**
   * The lookup finds this scroll view anywhere below the root, not only as a direct child.
   */
  @NonNull
  public final NestedScrollView svMhfMain;

  @NonNull
  public final AppCompatTextView tvMhfNatureLoginCodeTitle;

  @NonNull
  public final AppCompatTextView tvMhfNatureLoginQrTitle;

  @NonNull
  public final AppCompatTextView tvMhfUserCoinTitle;

  @NonNull
  public final AppCompatTextView tvMhfUserCoinValue;

  @NonNull
  public final AppCompatTextView tvMhfUserInfoTitle;

  @NonNull
  public final AppCompatTextView tvMhfUserNick;

  @NonNull
  public final AppCompatTextView tvMhfUserPointTitle;

  @NonNull
  public final AppCompatTextView tvMhfUserPointValue;

  @NonNull
  public final AppCompatTextView tvMhfUserScreenSettingsTitle;

  @NonNull
  public final View vMhfNatureLoginCodeCenterHorz;

  @NonNull
  public final View vMhfNatureLoginQrCenterHorz;

  @NonNull
  public final View vMhfUserInfoGroup1Bg;

  @NonNull
  public final View vMhfUserInfoGroup1HorzCenterLine;

  @NonNull
  public final View vMhfUserInfoGroup2Bg;

  @NonNull
  public final View vMhfUserInfoGroup2HorzCenterLine;

  /**
   * A nested ConstraintLayout that is a separate object from rootView. Views inside it are still
   * found by bind, because every lookup searches the whole tree below the root.
   */
  @NonNull
  public final ConstraintLayout vgMhfUserGroup;

  /**
   * Both pagers are the SyInfiniteViewPager2 class from kr.pe.syyeop.android.util.ui; bind only
   * checks that each ID resolves to a view of that class.
   */
  @NonNull
  public final SyInfiniteViewPager2 vpMhfEventBanner;

  @NonNull
  public final SyInfiniteViewPager2 vpMhfRecentCcBanner;

  /**
   * Private, so every instance comes from bind after all lookups have succeeded; it stores each
   * argument unchanged in the field of the same name.
   */
  private HomeFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull View btnMhfNatureLoginCode, @NonNull View btnMhfNatureLoginQr,
      @NonNull AppCompatImageView btnMhfUdrAcademy, @NonNull View btnMhfUserCoin,
      @NonNull View btnMhfUserInfo, @NonNull View btnMhfUserPoint,
      @NonNull AppCompatImageView btnMhfUserPointPurchase,
      @NonNull AppCompatButton btnMhfUserPointPurchaseKo,
      @NonNull View btnMhfUserScreenSettings, @NonNull CardView cvMhfUserImageMask,
      @NonNull GridView gvMhfFavoriteMenu, @NonNull AppCompatImageView ivMhfNatureLoginCodeIcon,
      @NonNull AppCompatImageView ivMhfNatureLoginQrIcon,
      @NonNull AppCompatImageView ivMhfUserCoinIcon, @NonNull AppCompatImageView ivMhfUserImage,
      @NonNull AppCompatImageView ivMhfUserInfoIcon, @NonNull AppCompatImageView ivMhfUserPointIcon,
      @NonNull AppCompatImageView ivMhfUserScreenSettingsIcon,
      @NonNull NestedScrollView svMhfMain, @NonNull AppCompatTextView tvMhfNatureLoginCodeTitle,
      @NonNull AppCompatTextView tvMhfNatureLoginQrTitle,
      @NonNull AppCompatTextView tvMhfUserCoinTitle, @NonNull AppCompatTextView tvMhfUserCoinValue,
      @NonNull AppCompatTextView tvMhfUserInfoTitle, @NonNull AppCompatTextView tvMhfUserNick,
      @NonNull AppCompatTextView tvMhfUserPointTitle, @NonNull AppCompatTextView tvMhfUserPointValue,
      @NonNull AppCompatTextView tvMhfUserScreenSettingsTitle,
      @NonNull View vMhfNatureLoginCodeCenterHorz, @NonNull View vMhfNatureLoginQrCenterHorz,
      @NonNull View vMhfUserInfoGroup1Bg, @NonNull View vMhfUserInfoGroup1HorzCenterLine,
      @NonNull View vMhfUserInfoGroup2Bg, @NonNull View vMhfUserInfoGroup2HorzCenterLine,
      @NonNull ConstraintLayout vgMhfUserGroup,
      @NonNull SyInfiniteViewPager2 vpMhfEventBanner,
      @NonNull SyInfiniteViewPager2 vpMhfRecentCcBanner) {
    this.rootView = rootView;
    this.btnMhfNatureLoginCode = btnMhfNatureLoginCode;
    this.btnMhfNatureLoginQr = btnMhfNatureLoginQr;
    this.btnMhfUdrAcademy = btnMhfUdrAcademy;
    this.btnMhfUserCoin = btnMhfUserCoin;
    this.btnMhfUserInfo = btnMhfUserInfo;
    this.btnMhfUserPoint = btnMhfUserPoint;
    this.btnMhfUserPointPurchase = btnMhfUserPointPurchase;
    this.btnMhfUserPointPurchaseKo = btnMhfUserPointPurchaseKo;
    this.btnMhfUserScreenSettings = btnMhfUserScreenSettings;
    this.cvMhfUserImageMask = cvMhfUserImageMask;
    this.gvMhfFavoriteMenu = gvMhfFavoriteMenu;
    this.ivMhfNatureLoginCodeIcon = ivMhfNatureLoginCodeIcon;
    this.ivMhfNatureLoginQrIcon = ivMhfNatureLoginQrIcon;
    this.ivMhfUserCoinIcon = ivMhfUserCoinIcon;
    this.ivMhfUserImage = ivMhfUserImage;
    this.ivMhfUserInfoIcon = ivMhfUserInfoIcon;
    this.ivMhfUserPointIcon = ivMhfUserPointIcon;
    this.ivMhfUserScreenSettingsIcon = ivMhfUserScreenSettingsIcon;
    this.svMhfMain = svMhfMain;
    this.tvMhfNatureLoginCodeTitle = tvMhfNatureLoginCodeTitle;
    this.tvMhfNatureLoginQrTitle = tvMhfNatureLoginQrTitle;
    this.tvMhfUserCoinTitle = tvMhfUserCoinTitle;
    this.tvMhfUserCoinValue = tvMhfUserCoinValue;
    this.tvMhfUserInfoTitle = tvMhfUserInfoTitle;
    this.tvMhfUserNick = tvMhfUserNick;
    this.tvMhfUserPointTitle = tvMhfUserPointTitle;
    this.tvMhfUserPointValue = tvMhfUserPointValue;
    this.tvMhfUserScreenSettingsTitle = tvMhfUserScreenSettingsTitle;
    this.vMhfNatureLoginCodeCenterHorz = vMhfNatureLoginCodeCenterHorz;
    this.vMhfNatureLoginQrCenterHorz = vMhfNatureLoginQrCenterHorz;
    this.vMhfUserInfoGroup1Bg = vMhfUserInfoGroup1Bg;
    this.vMhfUserInfoGroup1HorzCenterLine = vMhfUserInfoGroup1HorzCenterLine;
    this.vMhfUserInfoGroup2Bg = vMhfUserInfoGroup2Bg;
    this.vMhfUserInfoGroup2HorzCenterLine = vMhfUserInfoGroup2HorzCenterLine;
    this.vgMhfUserGroup = vgMhfUserGroup;
    this.vpMhfEventBanner = vpMhfEventBanner;
    this.vpMhfRecentCcBanner = vpMhfRecentCcBanner;
  }

  /**
   * Returns the same ConstraintLayout that bind received, for callers that need the top-level
   * view.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * This class has no single-argument overload, so callers always pass a parent, which may be
   * null, and an attachToParent flag.
   */
  @NonNull
  public static HomeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToRoot false gives the root layout params built from
    // parent while leaving it detached.
    View root = inflater.inflate(R.layout.main__home_fragment, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeFragmentBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block, so its last value can still be read after a break.
    int id;
    // A break out of this block skips the constructor and drops to the throw below; the block
    // itself never runs off its end, because it ends in a return.
    missingId: {
      // Lookups run in alphabetical ID order, from btn_ through vp_, and the first absent ID ends
      // the search, so when several are missing only the earliest in that order is reported.
      id = R.id.btn_mhf_nature_login_code;
      // findChildViewById returns null when no view below rootView has the ID. The result type is
      // inferred from the variable, so a view with the right ID but an unrelated class throws
      // ClassCastException here instead of returning null.
      View btnMhfNatureLoginCode = ViewBindings.findChildViewById(rootView, id);
      if (btnMhfNatureLoginCode == null) {
        break missingId;
      }

      id = R.id.btn_mhf_nature_login_qr;
      View btnMhfNatureLoginQr = ViewBindings.findChildViewById(rootView, id);
      if (btnMhfNatureLoginQr == null) {
        break missingId;
      }

      id = R.id.btn_mhf_udr_academy;
      AppCompatImageView btnMhfUdrAcademy = ViewBindings.findChildViewById(rootView, id);
      if (btnMhfUdrAcademy == null) {
        break missingId;
      }

      id = R.id.btn_mhf_user_coin;
      View btnMhfUserCoin = ViewBindings.findChildViewById(rootView, id);
      if (btnMhfUserCoin == null) {
        break missingId;
      }

      id = R.id.btn_mhf_user_info;
      View btnMhfUserInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnMhfUserInfo == null) {
        break missingId;
      }

      id = R.id.btn_mhf_user_point;
      View btnMhfUserPoint = ViewBindings.findChildViewById(rootView, id);
      if (btnMhfUserPoint == null) {
        break missingId;
      }

      // The two purchase lookups run back to back, so if both IDs are missing only
      // btn_mhf_user_point_purchase is reported; the _ko one is checked only after the first
      // passes.
      id = R.id.btn_mhf_user_point_purchase;
      AppCompatImageView btnMhfUserPointPurchase = ViewBindings.findChildViewById(rootView, id);
      if (btnMhfUserPointPurchase == null) {
        break missingId;
      }

      id = R.id.btn_mhf_user_point_purchase_ko;
      AppCompatButton btnMhfUserPointPurchaseKo = ViewBindings.findChildViewById(rootView, id);
      if (btnMhfUserPointPurchaseKo == null) {
        break missingId;
      }

      id = R.id.btn_mhf_user_screen_settings;
      View btnMhfUserScreenSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnMhfUserScreenSettings == null) {
        break missingId;
      }

      id = R.id.cv_mhf_user_image_mask;
      CardView cvMhfUserImageMask = ViewBindings.findChildViewById(rootView, id);
      if (cvMhfUserImageMask == null) {
        break missingId;
      }

      // Uses the framework GridView class directly, so a RecyclerView or any other list widget
      // under this ID would fail the cast.
      id = R.id.gv_mhf_favorite_menu;
      GridView gvMhfFavoriteMenu = ViewBindings.findChildViewById(rootView, id);
      if (gvMhfFavoriteMenu == null) {
        break missingId;
      }

      id = R.id.iv_mhf_nature_login_code_icon;
      AppCompatImageView ivMhfNatureLoginCodeIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMhfNatureLoginCodeIcon == null) {
        break missingId;
      }

      id = R.id.iv_mhf_nature_login_qr_icon;
      AppCompatImageView ivMhfNatureLoginQrIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMhfNatureLoginQrIcon == null) {
        break missingId;
      }

      id = R.id.iv_mhf_user_coin_icon;
      AppCompatImageView ivMhfUserCoinIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMhfUserCoinIcon == null) {
        break missingId;
      }

      // Looked up independently of cv_mhf_user_image_mask; bind does not check that the image sits
      // inside the card.
      id = R.id.iv_mhf_user_image;
      AppCompatImageView ivMhfUserImage = ViewBindings.findChildViewById(rootView, id);
      if (ivMhfUserImage == null) {
        break missingId;
      }

      id = R.id.iv_mhf_user_info_icon;
      AppCompatImageView ivMhfUserInfoIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMhfUserInfoIcon == null) {
        break missingId;
      }

      id = R.id.iv_mhf_user_point_icon;
      AppCompatImageView ivMhfUserPointIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMhfUserPointIcon == null) {
        break missingId;
      }

      id = R.id.iv_mhf_user_screen_settings_icon;
      AppCompatImageView ivMhfUserScreenSettingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMhfUserScreenSettingsIcon == null) {
        break missingId;
      }

      // The scroll view is stored as one more flat reference; bind records no parent-child
      // relations between the views it finds.
      id = R.id.sv_mhf_main;
      NestedScrollView svMhfMain = ViewBindings.findChildViewById(rootView, id);
      if (svMhfMain == null) {
        break missingId;
      }

      id = R.id.tv_mhf_nature_login_code_title;
      AppCompatTextView tvMhfNatureLoginCodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMhfNatureLoginCodeTitle == null) {
        break missingId;
      }

      id = R.id.tv_mhf_nature_login_qr_title;
      AppCompatTextView tvMhfNatureLoginQrTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMhfNatureLoginQrTitle == null) {
        break missingId;
      }

      id = R.id.tv_mhf_user_coin_title;
      AppCompatTextView tvMhfUserCoinTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMhfUserCoinTitle == null) {
        break missingId;
      }

      id = R.id.tv_mhf_user_coin_value;
      AppCompatTextView tvMhfUserCoinValue = ViewBindings.findChildViewById(rootView, id);
      if (tvMhfUserCoinValue == null) {
        break missingId;
      }

      id = R.id.tv_mhf_user_info_title;
      AppCompatTextView tvMhfUserInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMhfUserInfoTitle == null) {
        break missingId;
      }

      id = R.id.tv_mhf_user_nick;
      AppCompatTextView tvMhfUserNick = ViewBindings.findChildViewById(rootView, id);
      if (tvMhfUserNick == null) {
        break missingId;
      }

      id = R.id.tv_mhf_user_point_title;
      AppCompatTextView tvMhfUserPointTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMhfUserPointTitle == null) {
        break missingId;
      }

      id = R.id.tv_mhf_user_point_value;
      AppCompatTextView tvMhfUserPointValue = ViewBindings.findChildViewById(rootView, id);
      if (tvMhfUserPointValue == null) {
        break missingId;
      }

      id = R.id.tv_mhf_user_screen_settings_title;
      AppCompatTextView tvMhfUserScreenSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMhfUserScreenSettingsTitle == null) {
        break missingId;
      }

      // The v_ lookups return plain Views, so any widget class under these six IDs passes.
      id = R.id.v_mhf_nature_login_code_center_horz;
      View vMhfNatureLoginCodeCenterHorz = ViewBindings.findChildViewById(rootView, id);
      if (vMhfNatureLoginCodeCenterHorz == null) {
        break missingId;
      }

      id = R.id.v_mhf_nature_login_qr_center_horz;
      View vMhfNatureLoginQrCenterHorz = ViewBindings.findChildViewById(rootView, id);
      if (vMhfNatureLoginQrCenterHorz == null) {
        break missingId;
      }

      id = R.id.v_mhf_user_info_group1_bg;
      View vMhfUserInfoGroup1Bg = ViewBindings.findChildViewById(rootView, id);
      if (vMhfUserInfoGroup1Bg == null) {
        break missingId;
      }

      id = R.id.v_mhf_user_info_group1_horz_center_line;
      View vMhfUserInfoGroup1HorzCenterLine = ViewBindings.findChildViewById(rootView, id);
      if (vMhfUserInfoGroup1HorzCenterLine == null) {
        break missingId;
      }

      id = R.id.v_mhf_user_info_group2_bg;
      View vMhfUserInfoGroup2Bg = ViewBindings.findChildViewById(rootView, id);
      if (vMhfUserInfoGroup2Bg == null) {
        break missingId;
      }

      id = R.id.v_mhf_user_info_group2_horz_center_line;
      View vMhfUserInfoGroup2HorzCenterLine = ViewBindings.findChildViewById(rootView, id);
      if (vMhfUserInfoGroup2HorzCenterLine == null) {
        break missingId;
      }

      // Cast to ConstraintLayout. Its lookup is independent of the others, all of which start from
      // rootView rather than from this group.
      id = R.id.vg_mhf_user_group;
      ConstraintLayout vgMhfUserGroup = ViewBindings.findChildViewById(rootView, id);
      if (vgMhfUserGroup == null) {
        break missingId;
      }

      id = R.id.vp_mhf_event_banner;
      SyInfiniteViewPager2 vpMhfEventBanner = ViewBindings.findChildViewById(rootView, id);
      if (vpMhfEventBanner == null) {
        break missingId;
      }

      // This is the last required ID; reaching the return below means all thirty-seven lookups
      // found a view.
      id = R.id.vp_mhf_recent_cc_banner;
      SyInfiniteViewPager2 vpMhfRecentCcBanner = ViewBindings.findChildViewById(rootView, id);
      if (vpMhfRecentCcBanner == null) {
        break missingId;
      }

      // rootView is cast only now, after every child has been found, so a wrong root class shows
      // up as ClassCastException rather than as the missing-ID error.
      return new HomeFragmentBinding((ConstraintLayout) rootView, btnMhfNatureLoginCode,
          btnMhfNatureLoginQr, btnMhfUdrAcademy, btnMhfUserCoin, btnMhfUserInfo, btnMhfUserPoint,
          btnMhfUserPointPurchase, btnMhfUserPointPurchaseKo, btnMhfUserScreenSettings,
          cvMhfUserImageMask, gvMhfFavoriteMenu, ivMhfNatureLoginCodeIcon, ivMhfNatureLoginQrIcon,
          ivMhfUserCoinIcon, ivMhfUserImage, ivMhfUserInfoIcon, ivMhfUserPointIcon,
          ivMhfUserScreenSettingsIcon, svMhfMain, tvMhfNatureLoginCodeTitle,
          tvMhfNatureLoginQrTitle, tvMhfUserCoinTitle, tvMhfUserCoinValue, tvMhfUserInfoTitle,
          tvMhfUserNick, tvMhfUserPointTitle, tvMhfUserPointValue, tvMhfUserScreenSettingsTitle,
          vMhfNatureLoginCodeCenterHorz, vMhfNatureLoginQrCenterHorz, vMhfUserInfoGroup1Bg,
          vMhfUserInfoGroup1HorzCenterLine, vMhfUserInfoGroup2Bg, vMhfUserInfoGroup2HorzCenterLine,
          vgMhfUserGroup, vpMhfEventBanner, vpMhfRecentCcBanner);
    }
    // getResourceName gives the full package:id/entry name. For example, if every lookup up to
    // tv_mhf_user_nick succeeds and that one fails, the message ends with id/tv_mhf_user_nick,
    // preceded by the app package.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
