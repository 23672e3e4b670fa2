/*
 * Shows the settings screen as a two-level list of menu groups and items that stay expanded, and
 * runs the clearing of stored media files. buildMenu fills menuGroups, a list that MenuAdapter
 * holds by reference, so each resume can rebuild it in place, notify the adapter and expand every
 * group. Taps on items go through childClickListener, which either starts another screen or, for
 * the clearing item, checks storage and asks for confirmation. Confirming shows a progress dialog
 * and starts ClearMediaTask, which deletes the media path in doInBackground and calls
 * endClearing(true) when done. onPause calls endClearing(false) to cancel the task and drop the
 * dialog.
 */
package kr.co.solrerio.android.solrerio.ui.settings

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import java.io.File
import java.lang.ref.WeakReference

import app.base.BaseActivity
import app.common2.AppConstants
import app.core.ColorResolver
import app.core.ExecutorTask
import app.core.SyLog
import app.core.UiHelper
import app.chat.message.AppInfo
import app.util.FileUtils

import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.etc.BadgeView
import kr.co.solrerio.android.solrerio.web.WebViewActivity

import app.common.FileStore

class SettingsActivity : BaseActivity() {
    private var listView: ExpandableListView? = null
    private var adapter: MenuAdapter? = null
    /**
     * Shared with MenuAdapter by reference, so it must be cleared and refilled in place, never
     * reassigned, or the adapter would keep showing the old list.
     */
    private val menuGroups = ArrayList<MenuGroup>()

    /**
     * Rebuilds the groups from scratch. Display order is the order of the add calls (Friends,
     * Other, Help), not the group codes 10, 30, 20. The Friends group is added only when
     * AppInfo.load() returns a value whose friends activation flag is set, so with no stored info
     * the list starts at Other.
     */
    private fun buildMenu() {
        //그룹
        menuGroups.clear()

        //친구
        val appInfo = AppInfo.load()
        if (appInfo != null && appInfo.isFriendsActivation()) {
            val friendGroup = MenuGroup(MenuGroup.groupFriend)
            friendGroup.addItem(MenuGroup.menuFriendManagement)        //친구 관리
            menuGroups.add(friendGroup)
        }

        //기타
        val otherGroup = MenuGroup(MenuGroup.groupOther)
        otherGroup.addItem(MenuGroup.menuOther)
        otherGroup.addItem(MenuGroup.menuClearExFile)
        menuGroups.add(otherGroup)

        //도움말
        val helpGroup = MenuGroup(MenuGroup.groupHelp)
        helpGroup.addItem(MenuGroup.menuAccessTerm)        //이용약관
        helpGroup.addItem(MenuGroup.menuPersonInfoPolicy)        //개인정보 취급방침
        helpGroup.addItem(MenuGroup.menuOpenSourceLicense)        //오픈소스 라이센스
        helpGroup.addItem(MenuGroup.menuAppVersion)        //앱버전
        menuGroups.add(helpGroup)
    }

    /**
     * Runs buildMenu before notifying so the adapter sees the refreshed list, then expands each
     * group by index. With the Friends group present that is indices 0 to 2, otherwise 0 to 1.
     * Relies on onCreate having set adapter, since the !! throws otherwise.
     */
    override fun onResumeSetup() {
        buildMenu()
        adapter!!.notifyDataSetChanged()
        val groupCount = adapter!!.groupCount
        for (gID in 0 until groupCount) {
            listView?.expandGroup(gID)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //스크린 제목 세팅
        setTitleResId(R.string.top_title__setup)

        //토글아이콘 지정
        listView = ExpandableListView(this)
        // Hides the expand/collapse arrow. Together with DisabledGroupClickListener and the
        // expansion in onResumeSetup, this makes the groups act as fixed section headers.
        listView!!.setGroupIndicator(null) //disable default icon
        listView!!.setOnGroupClickListener(DisabledGroupClickListener())
        val frameParam = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setContentView(listView, frameParam)
        // The adapter gets a weak reference to this activity and the same menuGroups list. The
        // list is still empty here and is filled in onResumeSetup.
        adapter = MenuAdapter(WeakReference(this), menuGroups)
        listView!!.setAdapter(adapter)
        listView!!.setOnChildClickListener(childClickListener)
    }

    @SuppressLint("StaticFieldLeak")
    private var clearTask: ClearMediaTask? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Leaving the screen cancels any running clear and dismisses its dialog without the completion
     * toast.
     */
    override fun onPause() {
        super.onPause()
        endClearing(false)
    }

    /**
     * Runs two checks before asking: external storage must be writable, and a non-blank media path
     * must exist. A blank path passes the second check, and ClearMediaTask then returns without
     * deleting anything.
     */
    private fun confirmClearMedia() {
        //외부저장소 사용가능 조사
        if (!FileUtils.isExternalStorageWritable()) {
            UiHelper.showResToast(this, R.string.etc__msg_task_cannot_run)
            return
        }

        //빈 미디어 파일 점검
        AppConfig.isInitialized()
        var filePath = FileStore.getSwingVideoPath()
        // Example: the path is set but the directory is already gone, so the empty-files toast is
        // shown and no dialog appears.
        if (!filePath.isBlank() && !File(filePath).exists()) {
            UiHelper.showResToast(this, R.string.settings__msg_empty_media_files)
            return
        }

        //확인 대화창
        AlertDialog.Builder(this)
            .setMessage(R.string.settings__ask_clear_media_files)
            .setPositiveButton(
                R.string.etc__ok,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                        val activity = this@SettingsActivity
                        // A dialog that is already showing is kept. A new one is created only when
                        // none exists or the old one is no longer showing. The last argument false
                        // makes it non-cancelable, so it stays until endClearing dismisses it.
                        if (progressDialog != null) {
                            if (!progressDialog!!.isShowing) {
                                progressDialog = ProgressDialog.show(
                                    activity,
                                    null,
                                    activity.getString(R.string.settings__ing_clear_media_files),
                                    false
                                )
                            }
                        } else {
                            progressDialog = ProgressDialog.show(
                                activity,
                                null,
                                activity.getString(R.string.settings__ing_clear_media_files),
                                false
                            )
                        }
                        // Each confirmation starts a new task and overwrites clearTask, so only
                        // the latest task can be cancelled by endClearing.
                        clearTask = ClearMediaTask( WeakReference(activity))
                        clearTask?.executeTask()
                    }
                }) //긍정버튼 설정
            .setNegativeButton(R.string.etc__no, null) //부정버튼 설정
            .create()
            .show() //대화상자 디스플레이
    }

    /**
     * isFinish true is the completion path from ClearMediaTask.onPostExecute: there is no cancel,
     * and a completion toast is shown. false comes from onPause: the task is cancelled with
     * interrupt allowed, and no toast is shown. Both paths null clearTask and dismiss and drop the
     * dialog, so a repeated call only repeats the toast rule.
     */
    private fun endClearing(isFinish: Boolean) {
        if (!isFinish && clearTask != null) {
            clearTask!!.cancel(true)
        }
        clearTask = null
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
            progressDialog = null
        }

        //완료 토스트
        if (isFinish) {
            UiHelper.showResToast(this, R.string.etc__msg_complete_task)
        }
    }

    /**
     * Returning true consumes the group click, so tapping a header never collapses or expands it.
     */
    internal class DisabledGroupClickListener : ExpandableListView.OnGroupClickListener {
        override fun onGroupClick(
            expandableListView: ExpandableListView?,
            view: View?,
            i: Int,
            l: Long,
        ): Boolean {
            return true
        }
    }

    //메뉴 선택 이벤트 리스너
    private val childClickListener: ExpandableListView.OnChildClickListener =
        object : ExpandableListView.OnChildClickListener {
            override fun onChildClick(
                parent: ExpandableListView?,
                v: View?,
                groupPosition: Int,
                childPosition: Int,
                id: Long,
            ): Boolean {
                // The return value tells the list whether the tap was handled. It is false for
                // items that isSelectable rejects and true for all others, including the clearing
                // item, which starts no activity.
                val itemGroup = menuGroups[groupPosition]
                if (!itemGroup.isSelectable(childPosition)) {
                    SyLog.debug("non selectable menu{group:" + groupPosition + ", child:" + childPosition + ")")
                    return false
                }
                var nextActivity: Intent? = null
                val activity = this@SettingsActivity

                // getItemType is compared branch by branch. An item code matching no branch leaves
                // nextActivity null, and nothing is started.
                if (itemGroup.getItemType(childPosition) == MenuGroup.menuFriendManagement) {        //친구관리
                    nextActivity = Intent(activity, FriendsManagementActivity::class.java)
                } else if (itemGroup.getItemType(childPosition) == MenuGroup.menuAccessTerm) {        //이용약관
                    // The three web pages share WebViewActivity and differ only in the webPageType
                    // extra.
                    nextActivity = Intent(activity, WebViewActivity::class.java)
                        .putExtra("webPageType", AppConstants.Screen.AgreeContent)
                } else if (itemGroup.getItemType(childPosition) == MenuGroup.menuPersonInfoPolicy) {        //개인정보취급방침
                    nextActivity = Intent(activity, WebViewActivity::class.java)
                        .putExtra("webPageType", AppConstants.Screen.PrivacyContent)
                } else if (itemGroup.getItemType(childPosition) == MenuGroup.menuOpenSourceLicense) {        //오픈소스라이센스
                    nextActivity = Intent(activity, WebViewActivity::class.java)
                        .putExtra("webPageType", AppConstants.Screen.OpenSourceLicense)
                } else if (itemGroup.getItemType(childPosition) == MenuGroup.menuAppVersion) {        //앱 버전
                    nextActivity = Intent(activity, VersionInfoActivity::class.java)
                } else if (itemGroup.getItemType(childPosition) == MenuGroup.menuOther) {        //기타설정
                    nextActivity = Intent(activity, EtcSettingsActivity::class.java)
                } else if (itemGroup.getItemType(childPosition) == MenuGroup.menuClearExFile) {        //외부저장소 파일 삭제
                    // Opens the confirmation dialog instead of a screen, so nextActivity stays
                    // null.
                    confirmClearMedia()
                }
                if (nextActivity != null) {
                    activity.startActivity(nextActivity)
                }
                return true
            }
        }

    /**
     * Adapts menuGroupList for the ExpandableListView. The activity is held weakly, but each child
     * bind dereferences it with !!, so binding assumes the activity is still alive.
     */
    private class MenuAdapter( private val wrCtx: WeakReference<SettingsActivity>, private val menuGroupList: ArrayList<MenuGroup>) :
        BaseExpandableListAdapter() {
        private val inflater: LayoutInflater

        init {
            val activity = wrCtx.get()
            // Needs the activity alive at construction, which holds because onCreate passes this.
            inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getChild(i: Int, i1: Int): Any {
            return menuGroupList[i].getItemType(i1)
        }

        override fun getChildId(i: Int, i1: Int): Long {
            // Packs group and child into one id: group 2, child 3 gives 20003. Ids stay distinct
            // while every group has fewer than 10000 children.
            return (i * 10000 + i1).toLong()
        }

        override fun getChildView(
            i: Int,
            i1: Int,
            b: Boolean,
            view: View?,
            viewGroup: ViewGroup?,
        ): View {
            var view = view
            // The recycled row is reused when given, so every field below is set on each call,
            // visibility included, not only on inflation.
            if (view == null) {
                view = inflater.inflate(R.layout.setup__lv_row_menu, viewGroup, false)
            }
            val activity = wrCtx.get()!!
            val group = menuGroupList[i]
            val textView: TextView = view!!.findViewById(R.id.setup__lv_row_menu_title)
            var bg: Drawable =
                ColorDrawable(ColorResolver.getColor3(activity, R.color.def_white))
            val pressBg = ColorDrawable(ColorResolver.getColor3(activity, R.color.common__press_bg))

            //터치이벤트 추가
            if (group.isSelectable(i1)) {
                val listSelector = StateListDrawable()
                listSelector.addState(
                    intArrayOf(android.R.attr.state_pressed),
                    pressBg
                ) // pressed
                listSelector.addState(
                    intArrayOf(android.R.attr.state_selected),
                    pressBg
                ) // selected
                listSelector.addState(IntArray(0), bg) // default
                bg = listSelector
            }
            view.background = bg
            textView.text = activity.getString(group.getItemTitleRes(i1))
            val badgeText = group.getBadgeText(i1)
            val badgeTextView: TextView = view.findViewById(R.id.setup__tv_row_menu_badge)
            var badge: BadgeView?

            //기존 뱃지 객체를 찾아냄
            badge = badgeTextView.findViewById(R.id.custom__badge_view)
            // A blank badge text hides the badge text view. Otherwise the text is shown both in
            // that view and on the badge.
            if (badgeText.isBlank()) {
                badgeTextView.visibility = View.GONE
            } else {
                badgeTextView.visibility = View.VISIBLE
                badgeTextView.text = badgeText
                // A new BadgeView is created only when none carrying custom__badge_view was found,
                // and it is given that id so later binds of this row can find it.
                if (badge == null) {
                    badge = BadgeView(activity, badgeTextView)
                    badge.id = R.id.custom__badge_view
                    badge.setBadgePosition(5)
                }
                badge.text = badgeText
                badge.show()
            }
            val subTextView: TextView = view.findViewById(R.id.setup__lv_row_right_subtitle)
            val itemSubtitle = group.getItemSubtitle(activity, i1)
            // Only the app version item can have a subtitle. For other items, or when the version
            // lookup fails, the subtitle view is hidden.
            if (itemSubtitle.isBlank()) {
                subTextView.visibility = View.GONE
            } else {
                subTextView.visibility = View.VISIBLE
                subTextView.text = itemSubtitle
            }

            val moveNextImageView: ImageView = view.findViewById(R.id.setup__iv_row_move_next)
            // INVISIBLE rather than GONE keeps the arrow's space in the row. Only the clearing
            // item lacks the arrow.
            moveNextImageView.visibility = if (group.hasMoveNextIcon(i1)) View.VISIBLE else View.INVISIBLE

            return view
        }

        override fun getChildrenCount(i: Int): Int {
            return menuGroupList[i].getItemCount()
        }

        override fun getGroup(i: Int): Any {
            return menuGroupList[i]
        }

        override fun getGroupCount(): Int {
            return menuGroupList.size
        }

        override fun getGroupId(i: Int): Long {
            return i.toLong()
        }

        override fun getGroupView(
            i: Int,
            b: Boolean,
            view: View?,
            viewGroup: ViewGroup?,
        ): View {
            var view = view
            if (view == null) {
                view = inflater.inflate(R.layout.setup__lv_row_group_menu_group, viewGroup, false)
            }
            val group = menuGroupList[i]
            // The title view is looked up as nullable and set only when the layout has it.
            val groupTextView = view!!.findViewById<TextView?>(R.id.settings__lv_row_group_title)
            if (groupTextView != null) {
                groupTextView.setText(group.getGroupTitleRes())
            }
            return view
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        /**
         * Every child is reported selectable here. The real filter is isSelectable in
         * childClickListener.
         */
        override fun isChildSelectable(i: Int, i1: Int): Boolean {
            return true
        }
    }

    /**
     * Holds one group code and its ordered item codes. Every lookup takes a child position and
     * reads items, so a position outside 0 until getItemCount() throws.
     */
    class MenuGroup internal constructor(private val groupType: Int) {
        private val items = ArrayList<Int>()

        fun addItem(itemType: Int): Boolean {
            return items.add(itemType)
        }

        fun getItemCount(): Int {
            return items.size
        }

        fun getItemType(childPosition: Int): Int {
            return items[childPosition]
        }

        /**
         * Unknown group codes map to etc__empty.
         */
        fun getGroupTitleRes(): Int {
            return if (groupType == groupFriend) {
                R.string.setup__group_title_friend
            } else if (groupType == groupOther) {
                R.string.setup__group_title_other
            } else if (groupType == groupHelp) {
                R.string.setup__group_title_help
            } else {
                R.string.etc__empty
            }
        }

        /**
         * Accepts exactly the item codes defined in the companion. Any other code is not
         * selectable, and childClickListener ignores its tap.
         */
        fun isSelectable(childPosition: Int): Boolean {
            val itemType = getItemType(childPosition)
            return itemType == menuFriendManagement || itemType == menuOther || itemType == menuClearExFile
                    || itemType == menuAccessTerm || itemType == menuPersonInfoPolicy || itemType == menuOpenSourceLicense
                    || itemType == menuAppVersion
        }

        fun getItemTitleRes(childPosition: Int): Int {

            val itemType = getItemType(childPosition)

            if (itemType == menuFriendManagement) {
                return R.string.setup__menu_title_friend_management
            } else if (itemType == menuOther) {
                return R.string.setup__menu_title_other
            } else if (itemType == menuClearExFile) {
                return R.string.setup__menu_title_clear_ex_file
            } else if (itemType == menuAccessTerm) {
                return R.string.setup__menu_title_access_term
            } else if (itemType == menuPersonInfoPolicy) {
                return R.string.setup__menu_title_person_info_policy
            } else if (itemType == menuOpenSourceLicense) {
                return R.string.setup__menu_title_open_source_license
            } else if (itemType == menuAppVersion) {
                return R.string.setup__menu_title_app_version
            } else {
                return R.string.etc__empty
            }
        }

        /**
         * Returns the installed version name for the app version item. For other items, or when
         * the package lookup throws NameNotFoundException, it returns an empty string, which
         * getChildView treats as no subtitle.
         */
        fun getItemSubtitle(ctx: Context, childPosition: Int): String {
            val itemType = getItemType(childPosition)

            if (itemType == menuAppVersion) {
                try {
                    return ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
            }

            return ""
        }

        fun hasMoveNextIcon(childPosition: Int): Boolean {
            return getItemType(childPosition) != menuClearExFile
        }

        fun getBadgeText(childPosition: Int): String {
            getItemType(childPosition)
            return ""
        }

        /**
         * Group codes are matched in getGroupTitleRes, and item codes in isSelectable,
         * getItemTitleRes and childClickListener. A new item needs a branch in each of those
         * places.
         */
        companion object {
            //메뉴 그룹 타입
            val groupFriend = 10
            val groupOther = 30
            val groupHelp = 20

            //그룹 친구
            //메뉴 친구관리
            val menuFriendManagement = 11


            //그룹 기타
            //메뉴 기타설정
            val menuOther = 31

            //메뉴 외부저장소 파일 삭제
            val menuClearExFile = 32


            //그룹 도움말
            //메뉴 이용약관
            val menuAccessTerm = 23

            //메뉴 개인정보 취급방침
            val menuPersonInfoPolicy = 24

            //메뉴 오픈소스 라이센스
            val menuOpenSourceLicense = 25

            //메뉴 앱 버전
            val menuAppVersion = 26
        }
    }

    /**
     * Deletes the media directory tree, waits for it to vanish, and then reports back to the
     * activity if the activity still exists. The activity is held through a WeakReference, so the
     * task does not keep a closed screen reachable.
     */
    @SuppressLint("StaticFieldLeak")
    private class ClearMediaTask(private val wrActivity: WeakReference<SettingsActivity?>) : ExecutorTask<Void, Void, Void>() {

        //파라미터
        private var mediaPath: String? = null
        override fun onPreExecute() {
            MyApplication.getAppContext()
            // The path is read once before the background step starts, so doInBackground works on
            // this value even if the stored path changes meanwhile.
            mediaPath = FileStore.getSwingVideoPath()
        }

        override fun doInBackground(vararg params: Void?): Void? {
            val filePath = mediaPath
            AppConfig.isInitialized()
            // A null or blank path, or a path that no longer exists, ends the step at once without
            // deleting anything.
            if (filePath == null || filePath.isBlank()) {
                return null
            }
            val file = File(filePath)
            //디렉토리가 없다면 종료
            if (!file.exists()) {
                return null
            }

            //파일을  삭제키고 비동기 비울 때 까지 대기
            FileUtils.deleteTree(filePath)

            //임시파일 삭제를 대기
            val waitTime = 1000 * 20 //20 seconds
            val endTime = System.currentTimeMillis() + waitTime
            // Polls every 100 ms for up to 20 s (1000 * 20 = 20000 ms) until the path disappears.
            // An interrupt is caught and logged and ends the wait, as do the file vanishing or
            // the deadline.
            while (file.exists() && endTime > System.currentTimeMillis()) {
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    // Restores the interrupt flag that catching the exception cleared, so code
                    // running after this step can still see the interrupt.
                    Thread.currentThread().interrupt()
                    break
                }
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            // The activity may already be gone. In that case the dialog dismissal and the
            // completion toast are skipped.
            val activity = wrActivity.get()
            if (activity != null) {
                activity.endClearing(true)
            }
        }
    }
}
