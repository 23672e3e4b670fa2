package kr.co.solrerio.android.solrerio.ui.main

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.base.BaseActivity
import app.base2.CachedViewFragment
import app.base2.UiStyleActivity.TopUiStyle
import app.chat.message.AppInfo
import app.chat.message.FriendDao
import app.chat.message.MessageDao
import app.common2.AppConstants
import app.common2.HandlerRegistry
import app.core.AppModeChecker
import app.core.ColorResolver
import app.core.SyLog
import app.friends.FriendsFragment
import app.home.HomeFragment
import app.home.MenuFragment
import app.sync.SyncController
import app.util.BackPressHandler
import chat.ChatFragment
import app.ui.binding.FriendsTabTopTitleBinding
import app.ui.binding.HomeBinding
import app.ui.binding.MainActivityBinding
import app.ui.binding.OthersBinding
import app.ui.binding.TabItemBinding
import auth.UserSession
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.service.FriendSynchService
import kr.co.solrerio.android.solrerio.ui.etc.BadgeView
import kr.co.solrerio.android.solrerio.ui.friends.FriendsAddActivity
import kr.co.solrerio.android.solrerio.ui.settings.SettingsActivity
import kr.co.solrerio.android.solrerio.ui.shop_search.ShopSearchFragment
import kr.co.solrerio.android.solrerio.web.WebFragment
import kr.co.solrerio.android.solrerio.web.WebManager
import test.TestMainActivity

/**
 * 앱의 메인 액티비티 (하단 탭)
 */
class MainActivity : BaseActivity() {
    enum class TaskState {
        INVALID, NONE, TASK_ROOT
    }

    companion object {
        /**
         * Cleared in onDestroy and by ClearActivityRefCallback when the back-press exit runs.
         */
        private var activityRef: WeakReference<MainActivity>? = null

        val taskState: TaskState
            get() {
                val activityRef = activityRef ?: return TaskState.NONE
                if (activityRef.get() == null) {
                    return TaskState.NONE
                }
                // NONE means no live instance. INVALID means an instance exists but is not the
                // root of its task.
                return if (this.activityRef!!.get()!!.isTaskRoot) TaskState.TASK_ROOT else TaskState.INVALID
            }

        private fun onTestMenuClick(activity: MainActivity, v: View) {
            val appConfig = AppConfig
            val mode = appConfig.mode
            // Never available in RELEASE mode. Otherwise it opens only when isFirstRun is true;
            // DEBUG builds show a toast when it does not.
            if (mode == AppModeChecker.BuildMode.RELEASE) {
                return  // 현장배포인 경우
            }
            if (!appConfig.firstRun) {
                if (mode == AppModeChecker.BuildMode.DEBUG) {
                    Toast.makeText(
                        activity,
                        "debug mode. but, unavailable test menu",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return
            }

            // 테스트 메뉴 표시
            activity.startActivity(Intent(activity, TestMainActivity::class.java))
        }

        private fun onFriendsMenuClick(activity: MainActivity, v: View) {
            // Background friend sync is stopped before this sync starts. The screen is kept on
            // only when start() reports it began.
            FriendSynchService.stop()
            activity.dialog = SyncController(activity, true, null)
            if (activity.dialog!!.start()) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        private fun onAddFriendClick(activity: MainActivity, v: View?) {
            val intent = Intent(activity, FriendsAddActivity::class.java)
            activity.startActivity(intent)
        }

        private fun onSettingsClick(activity: MainActivity, v: View?) {
            val intent = Intent(activity, SettingsActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * index is not the tab position; positions come only from _tabIndics.
     */
    private enum class TabId(private val index: Int) {
        Home(0), ShopSearch(1), AbroadShopWeb(2), Friends(3), FriendsChat(4), Others(5);

        companion object
    }

    private lateinit var _bd: MainActivityBinding
    private lateinit var _tabIndics: Array<TabId>
    /**
     * -1 means the tab is not in _tabIndics.
     */
    private var homeTabIndex: Int = -1
    private var webTabIndex: Int = -1
    private lateinit var _backCloseHandler: BackPressHandler
    private var dialog: SyncController? = null
    private var currentTab: TabId? = null
    private val handler = ActivityHandler(this)

    private fun createFragment(id: TabId): CachedViewFragment? {
        var fragment: CachedViewFragment? = null
        when (id) {
            TabId.ShopSearch -> {
                fragment = ShopSearchFragment()
            }
            TabId.AbroadShopWeb -> {
                fragment = WebFragment()
                val args = Bundle()
                args.putSerializable(
                    "webUse",
                    AppConstants.Screen.ShopList
                )
                fragment.setArguments(args)
            }
            TabId.Home -> {
                fragment = HomeFragment()
            }
            TabId.Friends -> {
                fragment = FriendsFragment()
            }
            TabId.FriendsChat -> {
                fragment = ChatFragment()
            }
            TabId.Others -> {
                fragment = MenuFragment()
            }
            else -> {
                SyLog.warn("unknown tab id : ${id}")
            }
        }
        return fragment
    }

    /**
     * Home has no entry, so it gets the empty title, unlike its label in getTabLabelRes.
     */
    @StringRes
    private fun getTabTitleRes(tabIndex: TabId): Int {
        when (tabIndex) {
            TabId.ShopSearch,
            TabId.AbroadShopWeb -> return R.string.main__bottom_tab_findshop
            TabId.Friends -> return R.string.main__bottom_tab_friends
            TabId.FriendsChat -> return R.string.main__bottom_tab_friends_chat
            TabId.Others -> return R.string.main__bottom_tab_others
            else -> return R.string.etc__empty
        }
    }

    @DrawableRes
    private fun getTabIconRes(tabId: TabId): IntArray {
        // Both states default to a transparent drawable. Index 0 is normal and 1 is
        // pressed/selected.
        val ret = intArrayOf(R.drawable.etc__transparent_background, R.drawable.etc__transparent_background)
        when (tabId) {
            TabId.ShopSearch, TabId.AbroadShopWeb -> {
                ret[0] = R.drawable.main__tab_shop_search_normal
                ret[1] = R.drawable.main__tab_shop_search_pressed
            }
            TabId.Friends -> {
                ret[0] = R.drawable.main__tab_friends_normal
                ret[1] = R.drawable.main__tab_friends_pressed
            }
            TabId.FriendsChat -> {
                ret[0] = R.drawable.main__tab_chat_normal
                ret[1] = R.drawable.main__tab_chat_pressed
            }
            TabId.Others -> {
                ret[0] = R.drawable.main__tab_others_normal
                ret[1] = R.drawable.main__tab_others_pressed
            }
            TabId.Home -> {
                ret[0] = R.drawable.main__tab_home_normal
                ret[1] = R.drawable.main__tab_home_pressed
            }
            else -> {
                SyLog.warn("unknown tab id : ${tabId}")
            }
        }
        return ret
    }

    @StringRes
    private fun getTabLabelRes(id: TabId): Int {
        return when (id) {
            TabId.ShopSearch,
            TabId.AbroadShopWeb -> R.string.main__bottom_tab_findshop
            TabId.Friends -> R.string.main__bottom_tab_friends
            TabId.FriendsChat -> R.string.main__bottom_tab_friends_chat
            TabId.Others -> R.string.main__bottom_tab_others
            TabId.Home -> R.string.main__bottom_tab_home
            else -> R.string.etc__empty
        }
    }

    /**
     * Same gate as onTestMenuClick, returned as a flag.
     */
    private fun isTestMenuAvailable(): Boolean {
        val appConfig = AppConfig
        val mode = appConfig.mode
        if (mode == AppModeChecker.BuildMode.RELEASE) {
            return false // 현장배포인 경우
        }
        if (!appConfig.firstRun) {
            if (mode == AppModeChecker.BuildMode.DEBUG) {
                Toast.makeText(
                    this,
                    "debug mode. but, unavailable test menu",
                    Toast.LENGTH_LONG
                ).show()
            }
            return false
        }
        return true
    }

    private fun setupTabs() {
        homeTabIndex = -1
        webTabIndex = -1
        // This order is the tab position order used by every index lookup. AbroadShopWeb is not
        // listed, so webTabIndex stays -1 and the web-tab branches in updateWebTitle and
        // onBackPressed are not reached.
        _tabIndics = arrayOf(TabId.Home, TabId.ShopSearch, TabId.Friends, TabId.FriendsChat, TabId.Others)
        _tabIndics.indices.forEach {
            // A tab cannot be both, and only the first occurrence of each is kept.
            if (homeTabIndex == -1 && _tabIndics[it] == TabId.Home) {
                homeTabIndex = it
            } else if (webTabIndex == -1 && _tabIndics[it] == TabId.AbroadShopWeb) {
                webTabIndex = it
            }
        }
        // 만일, 하단탭에서 홈탭이 아닌 경우는, 홈탭대신에 첫번째 탭을 선택하록 한다.
        if (homeTabIndex == -1) {
            // If there is no Home tab, the first tab stands in for it on back navigation.
            homeTabIndex = 0
        }

        val tabAdapter = CachedViewFragment.FragmentTabAdapter(supportFragmentManager)
        _tabIndics.indices.forEach {
            val fragment = createFragment(_tabIndics[it])
            // Every TabId has a branch in createFragment, so null never comes back here; a TabId
            // added without a branch would throw on this line.
            tabAdapter.addFragment(fragment!!)
        }
        _bd.mainTabViewPager.adapter = tabAdapter
        _bd.mainTabViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            // This runs on every scroll callback. updateActionBar only restyles on a tab change,
            // except for Friends. While Friends is selected, its new-friend badge is cleared.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                updateActionBar()
                val tabId = _tabIndics[_bd.mainTabLayout.selectedTabPosition]
                if (tabId == TabId.Friends) {
                    setBadge(tabId, "")
                }
                CachedViewFragment.hideFragmentAt(_bd.mainTabViewPager, position)
            }

            override fun onPageSelected(position: Int) {

            }
        })

        // setupWithViewPager rebuilds the tab list from the adapter, so it must run after the
        // adapter is set and before the loop below attaches custom views; views set earlier would
        // be dropped with the old tabs.
        _bd.mainTabLayout.setupWithViewPager(_bd.mainTabViewPager)
        _bd.mainTabLayout.setBackgroundColor(ColorResolver.getColor3(this, R.color.main_bottom_tab_bg))
        _bd.mainTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                if (tab == null) return
                CachedViewFragment.showFragmentAt(_bd.mainTabViewPager, tab.position)
            }
        })

        _tabIndics.indices.forEach {
            val tabId = _tabIndics[it]
            val tabItem = TabItemBinding.inflate(layoutInflater, null, false)
            tabItem.badgeView.hide()
            val drawableId = getTabIconRes(tabId)
            val drawable = StateListDrawable()
            // StateListDrawable uses the first state set that matches, so selected and pressed
            // come first; the empty set matches any state and must stay last as the default.
            drawable.addState(intArrayOf( android.R.attr.state_selected), ColorResolver.getDrawable3(this, drawableId[1]))
            drawable.addState(intArrayOf( android.R.attr.state_pressed), ColorResolver.getDrawable3(this, drawableId[1]))
            drawable.addState(intArrayOf(), ColorResolver.getDrawable3(this, drawableId[0]))
            tabItem.icon.setImageDrawable(drawable)
            tabItem.label.setText(getTabLabelRes(tabId))
            // ColorStateList also picks the first matching entry, so the selected and pressed
            // colours take priority over the enabled (normal) colour.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_enabled)
            )
            val colors = intArrayOf(
                ColorResolver.getColor3(this, R.color.main__tab_text_pressed),
                ColorResolver.getColor3(this, R.color.main__tab_text_pressed),
                ColorResolver.getColor3(this, R.color.main__tab_text_normal)
            )
            val colorList = ColorStateList(states, colors)
            tabItem.label.setTextColor(colorList)

            var tab = _bd.mainTabLayout.getTabAt(it)
            tab?.tag = tabId
            tab?.customView = tabItem.root
        }
    }

    private fun updateBadgeCount(targetTab: TabId) {
        // Without valid user data or friend activation, the badge is cleared for any tab,
        // including tabs that never show a count.
        if (UserSession.getInstance().isUserDataValid && AppInfo.load().isFriendsActivation) {
            var sN = ""
            when (targetTab) {
                TabId.Friends -> {
                    val fd = FriendDao()
                    val n = fd.countNewFriends()
                    if (n > 0) {
                        // Counts of 1 to 99 are shown as digits and 100 or more as "N"; 0 leaves
                        // an empty string, which hides the badge. Example: 7 gives "7", 120 gives
                        // "N".
                        sN = if (n < 100) {
                            n.toString()
                        } else {
                            "N"
                        }
                    }
                    setBadge(targetTab, sN)
                }

                TabId.FriendsChat -> {
                    val md = MessageDao()
                    val n = md.countCheckedFriends()
                    if (n > 0) {
                        sN = if (n < 100) {
                            n.toString()
                        } else {
                            "N"
                        }
                    }
                    setBadge(targetTab, sN)
                }

                else -> {
                }
            }
        } else {
            setBadge(targetTab, "")
        }
    }

    private fun setBadge(targetTab: TabId, badgeTitle: String) {
        var targetIndex = -1
        _tabIndics.indices.forEach {
            // return@forEach only ends this iteration, not the loop, so if a TabId appeared twice
            // the last position would win.
            if (targetTab === _tabIndics[it]) {
                targetIndex = it
                return@forEach
            }
        }

        if (targetIndex == -1) {
            return
        }

        var tab = _bd.mainTabLayout.getTabAt(targetIndex)
        var cell = tab?.customView
        var badge: BadgeView? = null
        if (cell != null) {
            badge = cell.findViewById(R.id.main__tab_badge)
        }

        if (TextUtils.isEmpty(badgeTitle)) {
            // 뱃지 감춤
            badge?.hide()
            badge?.text = ""
        } else {
            // 뱃지 설정
            badge?.show()
            badge?.text = badgeTitle
        }
    }

    fun findFragmentAt(tabIndex: Int): Fragment? {
        // This is the tag FragmentPagerAdapter gives its pages. The result is null if no fragment
        // was added under that index.
        return supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.main__tab_view_pager + ":" + tabIndex)
    }

    /**
     * 수신 이벤트를 처리한다
     */
    fun handleEvent(msg: Message) {
        if (msg.what == 17) {
            var isFriendUpdate = false
            var isChatUpdated = false
            // msg.obj must give a non-null id list, or this throws. The flags are OR'd over all
            // ids, so each badge is refreshed at most once per message.
            for (id in HandlerRegistry.getMessageIds(msg.obj)!!) {
                when (id) {
                    34 -> {
                        isFriendUpdate = true
                    }

                    // 38 refreshes both the friends and chat badges.
                    38 -> {
                        isFriendUpdate = true
                        isChatUpdated = true
                    }

                    41 -> {
                        isChatUpdated = true
                    }
                }
            }

            if (isFriendUpdate && UserSession.getInstance().isUserDataValid) {
                // 친구관련 새로고침
                var tabId = TabId.Friends
                updateBadgeCount(tabId)

                // 친구관련 탭이 현재 보임인 경우, 액션바 업데이트 한다.
                if (_tabIndics[_bd.mainTabLayout.selectedTabPosition] === tabId) {
                    updateActionBar()
                }
            }

            if (isChatUpdated && UserSession.getInstance().isUserDataValid) {
                // 채팅관련 새로고침
                var tabId = TabId.FriendsChat
                updateBadgeCount(tabId)
            }
        }
    }

    /**
     * 웹 탭이 보이는 경우, 해당 웹프래그먼트의 웹뷰가 뒤로가기 가능한지에 따라 좌측 상단의 < 표시를 설정한다.
     */
    fun updateWebTitle() {
        if (_tabIndics[_bd.mainTabLayout.selectedTabPosition] !== TabId.AbroadShopWeb) {
            return  // 국내/해외 최저가 탭 인 경우에만 처리한다.
        }

        val fragment: Fragment? = findFragmentAt(webTabIndex)
        val webFragment: WebFragment? = if (fragment is WebFragment) {
            fragment
        } else {
            null
        }

        if (webFragment == null) {
            return
        }
        setBackArrow(webFragment.hasWebHistory())
    }

    protected fun updateActionBar() {
        var newUiStyle: TopUiStyle? = null
        var tabId = _tabIndics[_bd.mainTabLayout.selectedTabPosition]
        // The Friends style is recomputed on every call because login and activation can change
        // without a tab change. Other tabs switch style only when the selected tab differs from
        // currentTab.
        if (tabId == TabId.Friends) {
            if (UserSession.getInstance().isUserDataValid && AppInfo.load().isFriendsActivation) {
                newUiStyle = TopUiStyle.ActionBarCustom
            } else {
                newUiStyle = TopUiStyle.ActionBarDefault
            }
        } else if (tabId !== currentTab) {
            // 현재 탭과 다른 탭이 선택된 경우에만 UI가 변경될 수 있다.
            if (tabId === TabId.Home || tabId === TabId.Others) {
                newUiStyle = TopUiStyle.ActionBarCustom
            } else {
                newUiStyle = TopUiStyle.ActionBarDefault
            }
        }
        newUiStyle?.let {
            setTopUiStyle(it)
        }
        currentTab = tabId
        setTitleResId(getTabTitleRes(tabId))

        //국내/해의최저가 화면인경우의 처리
        updateWebTitle()
    }

    override fun createTitleViews(): Pair<View?, TextView?> {
        // Until setupTabs assigns _tabIndics, the selected tab cannot be mapped, so the base title
        // is used.
        if (!::_tabIndics.isInitialized) {
            // 탭 설정 전에 호출된 경우는 기본 타이틀을 사용한다.
            return super.createTitleViews()
        }

        var tabId = _tabIndics[_bd.mainTabLayout.selectedTabPosition]
        if (tabId == TabId.Home) {
            val homeBinding = HomeBinding.inflate(layoutInflater, null, false)
            val ret = Pair<View, TextView?>(homeBinding.root, null)
            val activity: MainActivity = this
            homeBinding.testMenuButton.setOnClickListener {
                onTestMenuClick(
                    activity,
                    it
                )
            }
            return ret
        } else if (tabId == TabId.Friends) {
            val titleBinding = FriendsTabTopTitleBinding.inflate(layoutInflater, null, false)
            val ret = Pair<View, TextView?>(titleBinding.root, titleBinding.tvMfriendsTopTitle)

            val activity: MainActivity = this
            titleBinding.btnMfriendsSynch.setOnClickListener {
                onFriendsMenuClick(
                    activity,
                    it
                )
            }
            titleBinding.btnMfriendsSearch.setOnClickListener {
                onAddFriendClick(
                    activity,
                    it
                )
            }

            var title = getString(getTabTitleRes(tabId))
            // 타이틀에 친구수 표시
            var n = FriendDao().countByTypeAndBlock(1, false)
            if (n > 0) {
                var post = "(${n})"
                title += post
            }
            titleBinding.tvMfriendsTopTitle.text = title

            return ret
        } else if (tabId == TabId.Others) {
            val othersBinding = OthersBinding.inflate(layoutInflater, null, false)
            val ret = Pair<View, TextView?>(othersBinding.root, othersBinding.titleView)

            var n = getTabTitleRes(tabId)
            othersBinding.titleView.setText(n)

            val activity: MainActivity = this
            othersBinding.settingsButton.setOnClickListener {
                onSettingsClick(
                    activity,
                    it
                )
            }

            return ret
        }

        // Tabs other than Home, Friends and Others get no custom title view.
        return Pair(null, null)
    }

    override fun defaultUiStyle(): TopUiStyle {
        return TopUiStyle.ActionBarDefault
    }

    override fun onResumeSetup() {
        // The web stack is cleared on every resume.
        WebManager.WebStack.clear()

        updateActionBar()

        // Handlers are registered only for valid user data, but onPause always unregisters the
        // same ids.
        if (UserSession.getInstance().isUserDataValid) {
            val ids = intArrayOf(34, 38, 41)
            HandlerRegistry.getInstance().register(ids, handler)

            updateBadgeCount(TabId.Friends)
            updateBadgeCount(TabId.FriendsChat)
        }

        // Paired with showFragmentAt in onPause and onTabUnselected: the selected page is hidden
        // while the activity is resumed.
        CachedViewFragment.hideFragmentAt(_bd.mainTabViewPager, _bd.mainTabLayout.selectedTabPosition)
    }


    /**
     * Clears the static reference as soon as BackPressHandler exits, before onDestroy.
     */
    class ClearActivityRefCallback: BackPressHandler.ExitCallback {
        override fun run() {
            Companion.activityRef = null
        }
    }

    /**
     * Only a weak reference is held, so queued messages do not keep a finished activity alive.
     * Messages after collection are dropped.
     */
    private class ActivityHandler(prActivity: MainActivity) : Handler() {
        private var activityRef: WeakReference<MainActivity>? = null

        init {
            activityRef = WeakReference(prActivity)
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = if (activityRef != null) activityRef!!.get() else null
            activity?.handleEvent(msg)
        }
    }

    override fun onBackPressed() {
        var tab = _tabIndics[_bd.mainTabLayout.selectedTabPosition]
        var cancelBackProcess = false
        // HomeFragment gets the first chance: an active QR login is cancelled instead of starting
        // the exit sequence.
        if (tab === TabId.Home) {
            // 홈 프래그먼트에서 뒤로가기가 처리되지 않은 경우에만 종료 처리를 한다.
            var fragment: Fragment? = findFragmentAt(homeTabIndex)
            cancelBackProcess = if (fragment is HomeFragment) {
                fragment.cancelQrLoginIfActive()
            } else {
                false
            }
            if (!cancelBackProcess) {
                _backCloseHandler.onBackPressed(this@MainActivity)
            }
        } else if (tab === TabId.AbroadShopWeb && webTabIndex != -1) {
            /*
             * 현재 탭이 국내.해외최저가 인 경우 현재 내부 웹페이지 상태에 따라 이동처리를 하도록 한다.
             * < - 가능하게 되어있는 경우는 그대로 뒤로가기 처리를 해준다.
             * < - 가능 하지 않은경우는, 홈탭으로 이동시켜준다.
             */
            var fragment: Fragment? = findFragmentAt(webTabIndex)
            cancelBackProcess = if (fragment is WebFragment) {
                fragment.goBackInWeb() // 내부에서 처리되면 true가 반환된다.
            } else {
                false
            }
            if (!cancelBackProcess) {
                // When the web page has no history left, back moves to the home tab instead of
                // leaving the activity.
                var t0 = _bd.mainTabLayout.getTabAt(homeTabIndex)
                t0?.select()
            }
        } else {
            // 다른 탭에서 뒤로가기 시에는 홈탭으로 이동한다.
            var t0 = _bd.mainTabLayout.getTabAt(homeTabIndex)
            t0?.select()
        }
    }

    fun onClickNotification(v: View?) {
        if (isTestMenuAvailable()) {
            startActivity(Intent(this, TestMainActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before inflation so taskState sees this instance during setup.
        activityRef = WeakReference<MainActivity>(this)
        MainActivityBinding.inflate(layoutInflater).apply {
            _bd = this
            setContentView(root)
            setTitleText("")
            setupTabs()
            // Runs after setupTabs, since it reads the selected tab through _tabIndics.
            updateActionBar()

            _backCloseHandler = BackPressHandler(true, ClearActivityRefCallback())
            _backCloseHandler.updateMessage(getString(R.string.main__msg_exit_back))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activityRef = null
    }

    override fun onPause() {
        super.onPause()

        val ids = intArrayOf(34, 38, 41)
        HandlerRegistry.getInstance().unregister(ids, handler)

        // Undoes the hideFragmentAt done in onResumeSetup for the same position.
        CachedViewFragment.showFragmentAt(_bd.mainTabViewPager, _bd.mainTabLayout.selectedTabPosition)
    }
}
