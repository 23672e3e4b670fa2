/*
 * Holds references to the three views of the layout R.layout.main__friends_tab_top_title, whose
 * root is a ConstraintLayout. inflate creates that hierarchy and passes its root to bind, and bind
 * can also be called on a root that is already inflated. bind finds each required view by ID and
 * calls the private constructor only when all three are present; otherwise it throws
 * NullPointerException naming the first missing ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.solrerio.android.solrerio.R;

/**
 * 상단 타이틀
 */
public final class FriendsTabTopTitleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * 검색
   */
  @NonNull
  public final AppCompatImageView btnMfriendsSearch;

  /**
   * 동기화
   */
  @NonNull
  public final AppCompatImageView btnMfriendsSynch;

  @NonNull
  public final AppCompatTextView tvMfriendsTopTitle;

  private FriendsTabTopTitleBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView btnMfriendsSearch,
      @NonNull AppCompatImageView btnMfriendsSynch,
      @NonNull AppCompatTextView tvMfriendsTopTitle) {
    this.rootView = rootView;
    this.btnMfriendsSearch = btnMfriendsSearch;
    this.btnMfriendsSynch = btnMfriendsSynch;
    this.tvMfriendsTopTitle = tvMfriendsTopTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FriendsTabTopTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false, so the inflater can build layout params from
    // it without attaching the view. When attachToParent is true the parent must be non-null,
    // because addView is then called on it directly.
    View root = inflater.inflate(R.layout.main__friends_tab_top_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FriendsTabTopTitleBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it holding the ID that failed. For example,
    // if the search button is found but the sync button is not, id is R.id.btn_mfriends_synch and
    // the exception names that resource.
    missingId: {
      id = R.id.btn_mfriends_search;
      AppCompatImageView btnMfriendsSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnMfriendsSearch == null) {
        break missingId;
      }

      id = R.id.btn_mfriends_synch;
      AppCompatImageView btnMfriendsSynch = ViewBindings.findChildViewById(rootView, id);
      if (btnMfriendsSynch == null) {
        break missingId;
      }

      id = R.id.tv_mfriends_top_title;
      AppCompatTextView tvMfriendsTopTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMfriendsTopTitle == null) {
        break missingId;
      }

      return new FriendsTabTopTitleBinding((ConstraintLayout) rootView, btnMfriendsSearch,
          btnMfriendsSynch, tvMfriendsTopTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
