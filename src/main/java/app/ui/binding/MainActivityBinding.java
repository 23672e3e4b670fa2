/*
 * Holds the two views of R.layout.main__activity, whose root is a LinearLayout: a Material
 * TabLayout and a SyNoSwipeViewPager. Both inflate overloads end in bind, which requires both IDs
 * and throws NullPointerException naming the absent one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import kr.co.solrerio.android.solrerio.R;
import kr.pe.syyeop.android.util.ui.SyNoSwipeViewPager;

public final class MainActivityBinding implements ViewBinding {
  /**
   * Unlike the other bindings here, the root is a LinearLayout, and bind casts its argument to
   * that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TabLayout mainTabLayout;

  @NonNull
  public final SyNoSwipeViewPager mainTabViewPager;

  private MainActivityBinding(@NonNull LinearLayout rootView, @NonNull TabLayout mainTabLayout,
      @NonNull SyNoSwipeViewPager mainTabViewPager) {
    this.rootView = rootView;
    this.mainTabLayout = mainTabLayout;
    this.mainTabViewPager = mainTabViewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent: the three-argument form gets null and false, so addView is never
   * reached.
   */
  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.main__activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The IDs here use a double-underscore name, main__tab_layout. The tab layout is checked
      // first, so if both views are missing only this one is named.
      id = R.id.main__tab_layout;
      TabLayout mainTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainTabLayout == null) {
        break missingId;
      }

      id = R.id.main__tab_view_pager;
      SyNoSwipeViewPager mainTabViewPager = ViewBindings.findChildViewById(rootView, id);
      if (mainTabViewPager == null) {
        break missingId;
      }

      return new MainActivityBinding((LinearLayout) rootView, mainTabLayout, mainTabViewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
