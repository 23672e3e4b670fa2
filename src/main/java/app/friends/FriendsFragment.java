/*
 * Builds a friends screen with five tabs: a native friend list and four web pages. Parallel
 * switches map each tab id to a page fragment, an icon and a title. createFriendsView fills tabIds
 * and picks the start position. It then wires a ViewPager to an adapter and to the TabLayout, and
 * dresses each generated tab with a custom view. Page visibility goes to
 * CachedViewFragment.PagerHelper from show, hide, page scrolling and tab unselection, always by
 * pager position rather than tab id.
 */
package app.friends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.base2.CachedViewFragment;
import app.common2.AppConstants;
import app.core.Logger2;
import kr.co.solrerio.android.solrerio.R;
import kr.co.solrerio.android.solrerio.web.WebFragment;
import kr.pe.syyeop.android.util.ui.SyNoSwipeViewPager;

public class FriendsFragment extends FriendsInitializerFragment {

    /**
     * Both views are assigned only in createFriendsView, and show and hide use them without a null
     * check, so those two must not run before it.
     */
    private TabLayout tabLayout;
    private SyNoSwipeViewPager viewPager;

    // tab ids: 0 friend list, 1 tup, 2 rank, 3 longest, 4 nearest
    private int[] tabIds;
    /**
     * -1 means not chosen yet. createFriendsView sets it once, to the position of tab id 0, and
     * nothing else here changes it.
     */
    private int selectedIndex = -1;

    /**
     * Id 0 gets a FriendListFragment, and ids 1 to 4 get a WebFragment whose "webUse" argument
     * names the Screen it loads. Any other id logs a warning and returns null, and the caller
     * passes that null to the adapter unchanged.
     */
    private CachedViewFragment createTabFragment(int tabId) {
        CachedViewFragment fragment = null;
        Bundle bundle = null;
        switch (tabId) {
            case 0:
                fragment = new FriendListFragment();
                break;
            case 1:
                fragment = new WebFragment();
                bundle = new Bundle();
                bundle.putSerializable("webUse", AppConstants.Screen.FriendsTup);
                break;
            case 2:
                fragment = new WebFragment();
                bundle = new Bundle();
                bundle.putSerializable("webUse", AppConstants.Screen.FriendsRank);
                break;
            case 3:
                fragment = new WebFragment();
                bundle = new Bundle();
                bundle.putSerializable("webUse", AppConstants.Screen.FriendsLong);
                break;
            case 4:
                fragment = new WebFragment();
                bundle = new Bundle();
                bundle.putSerializable("webUse", AppConstants.Screen.FriendsNear);
                break;
            default:
                Logger2.warn("unknown tab id : " + tabId);
                break;
        }
        // Only the web pages get a Bundle; the friend-list page is created without arguments.
        if (fragment != null && bundle != null) {
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    /**
     * An unknown id keeps the friend-list icon, because resId starts there and there is no default
     * case.
     */
    private int getTabIconRes(final int tabId) {
        @DrawableRes int resId = R.drawable.friends__tab_friend_list_normal;
        switch (tabId) {
            case 0:
                resId = R.drawable.friends__tab_friend_list_normal;
                break;
            case 1:
                resId = R.drawable.friends__tab_tup_normal;
                break;
            case 2:
                resId = R.drawable.friends__tab_rank_normal;
                break;
            case 3:
                resId = R.drawable.friends__tab_long_normal;
                break;
            case 4:
                resId = R.drawable.friends__tab_near_normal;
                break;
        }

        return resId;
    }

    private int getTabTitleRes(final int tabId) {
        // An unknown id keeps this empty-string resource as its title.
        @StringRes int resId = R.string.etc__empty;
        switch (tabId) {
            case 0:
                resId = R.string.freinds__tab_friend_list;
                break;
            case 1:
                resId = R.string.freinds__tab_tup;
                break;
            case 2:
                resId = R.string.freinds__tab_rank;
                break;
            case 3:
                resId = R.string.freinds__tab_longest;
                break;
            case 4:
                resId = R.string.freinds__tab_nearest;
                break;
        }

        return resId;
    }

    @Override
    public void show() {
        super.show();
        // Shows the page under the currently selected tab after the base class has run.
        CachedViewFragment.PagerHelper.showFragmentAt(viewPager, tabLayout.getSelectedTabPosition());
    }

    @Override
    public void hide() {
        super.hide();
        // When loginState is non-zero, the friend-list position is selected first, so the hide
        // call below targets that page. If another tab was selected, this also fires
        // onTabUnselected for it, and that listener calls showFragmentAt on the old position.
        if (loginState != 0) {
            TabLayout.Tab selectedTab = tabLayout.getTabAt(selectedIndex);
            selectedTab.select();
        }

        CachedViewFragment.PagerHelper.hideFragmentAt(viewPager, tabLayout.getSelectedTabPosition());
    }

    @Override
    protected ViewGroup createFriendsView(LayoutInflater inflater, ViewGroup container) {
        tabIds = new int[]{0, 1, 2, 3, 4};

        // 처음 활성화될 tab 위치를 찾는다
        for (int i = 0; i < tabIds.length; i++) {
            // With tabIds set to {0, 1, 2, 3, 4}, the loop stops at i = 0, so selectedIndex
            // becomes 0.
            if (tabIds[i] == 0) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.friends_fm__main, container, false);
        tabLayout = rootView.findViewById(R.id.friends_fm__tab_layout);
        viewPager = rootView.findViewById(R.id.friends_fm__tab_view_pager);

        // The child fragment manager nests the pages under this fragment. Pages are added in
        // tabIds order, so an array index is also a pager position.
        CachedViewFragment.FragmentTabAdapter adapter = new CachedViewFragment.FragmentTabAdapter(getChildFragmentManager());
        for (int i = 0; i < tabIds.length; i++) {
            adapter.addFragment(createTabFragment(tabIds[i]));
        }
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // This fires repeatedly during a swipe, with position being the leftmost visible
                // page, for example 1 while dragging from page 1 toward page 2.
                CachedViewFragment.PagerHelper.hideFragmentAt(viewPager, position);
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        // setupWithViewPager creates one tab per adapter page. It must run before the loop below,
        // where getTabAt(i) would otherwise find no tab.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Counterpart of hideFragmentAt in onPageScrolled.
                CachedViewFragment.PagerHelper.showFragmentAt(viewPager, tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        for (int i = 0; i < tabIds.length; i++) {
            int tabId = tabIds[i];
            View tabCustom = inflater.inflate(R.layout.friends__list_top_tab, null);
            ImageView imageView = tabCustom.findViewById(R.id.friends_fm__top_tab_icon);
            imageView.setImageResource(getTabIconRes(tabId));
            TextView textView = tabCustom.findViewById(R.id.friends_fm__top_tab_title);
            textView.setText(getTabTitleRes(tabId));

            // Only the last tab hides its divider. INVISIBLE keeps the divider's space, so every
            // tab lays out at the same width.
            if (i == tabIds.length - 1) {
                tabCustom.findViewById(R.id.friends_fm__top_tab_divider).setVisibility(View.INVISIBLE);
            }

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // The tab id is stored as the tab's tag, alongside the tab's position.
            tab.setTag(tabId);
            tab.setCustomView(tabCustom);
        }

        return rootView;
    }
}
