/*
 * Binds the views of a course card. inflate builds the layout and passes its root to bind. bind
 * finds each view by id under that root and builds the binding only when all five are found, so no
 * field is null once a binding exists. getRoot returns the same root that bind received.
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
import kr.pe.syyeop.android.util.ui.SyStarRatingView;

/**
 * One recent course card, R.layout.main__cc_item.
 */
public final class CcItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView areaText;

  @NonNull
  public final SyStarRatingView ccLvlView;

  @NonNull
  public final SyStarRatingView greenLvlView;

  @NonNull
  public final AppCompatTextView holeCountText;

  @NonNull
  public final AppCompatTextView nameText;

  private CcItemBinding(@NonNull LinearLayout rootView, @NonNull AppCompatTextView areaText,
      @NonNull SyStarRatingView ccLvlView, @NonNull SyStarRatingView greenLvlView,
      @NonNull AppCompatTextView holeCountText, @NonNull AppCompatTextView nameText) {
    this.rootView = rootView;
    this.areaText = areaText;
    this.ccLvlView = ccLvlView;
    this.greenLvlView = greenLvlView;
    this.holeCountText = holeCountText;
    this.nameText = nameText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CcItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so the root gets layout params that fit that
    // parent without being added to it. When attachToParent is set, the parent must be non-null,
    // because addView is then called on it.
    View root = inflater.inflate(R.layout.main__cc_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CcItemBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in this fixed order inside a labeled block. The first view not found breaks
    // out with id still holding its id, so the exception below names that id and the later views
    // are never searched.
    missingId: {
      id = R.id.tv_mci_area;
      AppCompatTextView areaText = ViewBindings.findChildViewById(rootView, id);
      if (areaText == null) {
        break missingId;
      }

      id = R.id.srv_mci_cc_lvl;
      SyStarRatingView ccLvlView = ViewBindings.findChildViewById(rootView, id);
      if (ccLvlView == null) {
        break missingId;
      }

      id = R.id.srv_mci_green_lvl;
      SyStarRatingView greenLvlView = ViewBindings.findChildViewById(rootView, id);
      if (greenLvlView == null) {
        break missingId;
      }

      id = R.id.tv_mci_hole_count;
      AppCompatTextView holeCountText = ViewBindings.findChildViewById(rootView, id);
      if (holeCountText == null) {
        break missingId;
      }

      id = R.id.tv_mci_name;
      AppCompatTextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast throws ClassCastException.
      return new CcItemBinding((LinearLayout) rootView, areaText, ccLvlView, greenLvlView,
          holeCountText, nameText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
