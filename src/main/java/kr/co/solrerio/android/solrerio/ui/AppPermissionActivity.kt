/*
 * Shows a screen listing the permissions the app uses, split into a required group and an optional
 * group, and records that the user has seen it. onCreate builds both PermissionItem lists and
 * hands them to PermissionListAdapter for an ExpandableListView; the optional list depends on
 * whether the device runs Android 13 or later. onResumeSetup expands every group, and
 * GroupClickBlocker stops the user from collapsing them. Tapping OK may first request the
 * notification permission once through PermissionChecker, then stores a flag in the "PrefAppData"
 * preferences and finishes. The back key is ignored, so OK is the only way out.
 */
package kr.co.solrerio.android.solrerio.ui

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import app.base.BaseActivity
import app.core.DeviceFeatures
import java.util.Locale
import kr.co.solrerio.android.solrerio.R
import app.util.PermissionChecker

/**
 * 앱의 권한필요 화면
 */
class AppPermissionActivity : BaseActivity() {

    /**
     * Adapts two titled permission lists to an ExpandableListView, with one group per non-empty
     * list; rows are read-only and not selectable.
     */
    private class PermissionListAdapter(
        private val context: Context,
        necessaryTitle: String,
        necessaryPermList: List<PermissionItem>,
        optionTitle: String,
        optionPermList: List<PermissionItem>) : BaseExpandableListAdapter() {

        /**
         * These are parallel lists: index i of groupTitles names the list at index i of
         * groupPermissionLists, because init always appends to both together.
         */
        private val groupTitles: ArrayList<String> = ArrayList()
        private val groupPermissionLists: ArrayList<List<PermissionItem>> = ArrayList()

        /**
         * An empty list gets no group, so with an empty required list the optional group becomes
         * group 0 and only one group is shown.
         */
        init {
            if (necessaryPermList.isNotEmpty()) {
                groupTitles.add(necessaryTitle)
                groupPermissionLists.add(necessaryPermList)
            }
            if (optionPermList.isNotEmpty()) {
                groupTitles.add(optionTitle)
                groupPermissionLists.add(optionPermList)
            }

        }

        /**
         * Returns the position itself as the group object, since group views read their titles
         * straight from groupTitles.
         */
        override fun getGroup(groupPosition: Int): Any = groupPosition

        override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

        override fun getGroupCount(): Int = groupTitles.size

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {

            // Reuses the recycled view when the list supplies one and inflates only otherwise;
            // inflating with attachToRoot false leaves attaching the view to the list itself.
            return (convertView
                ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as
                        LayoutInflater).inflate(R.layout.app_permission__lv_row_group, parent, false)).apply {
                findViewById<TextView>(R.id.app_perm__tv_row_group_title).text = groupTitles[groupPosition]
            }
        }

        override fun hasStableIds(): Boolean = false

        /**
         * The empty check covers the case where both lists were empty and no group exists at all.
         */
        override fun getChildrenCount(groupPosition: Int): Int =
            if (groupPermissionLists.isEmpty()) 0 else groupPermissionLists[groupPosition].size

        override fun getChild(groupPosition: Int, childPosition: Int): Any =
            if (groupPermissionLists.isEmpty()) {
                Pair.create("", "")
            } else {
                groupPermissionLists[groupPosition][childPosition]
            }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = false

        /**
         * Combines both positions into one id, e.g. group 1, child 3 gives 10003; ids stay
         * distinct only while a group holds fewer than 10000 children.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long = (groupPosition * 10000 + childPosition).toLong()

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?,
                                  parent: ViewGroup?): View {

            return (convertView
                ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as
                        LayoutInflater).inflate(R.layout.app_permission__lv_row, parent, false)).apply {

                // Icon, title and description are all read from the same PermissionItem, so a
                // recycled row is fully overwritten and shows no stale content.
                findViewById<ImageView>(R.id.app_perm__iv_row_permission_icon).setImageResource(
                    groupPermissionLists[groupPosition][childPosition].iconRes)

                findViewById<TextView>(R.id.app_perm__tv_row_permission_title).text =
                    groupPermissionLists[groupPosition][childPosition].title

                findViewById<TextView>(R.id.app_perm__tv_row_permission_description).text =
                    groupPermissionLists[groupPosition][childPosition].description

            }
        }

    }


    /**
     * Consumes every group click by returning true, so the list never toggles a group; with the
     * expansion in onResumeSetup, the groups stay open.
     */
    class GroupClickBlocker : ExpandableListView.OnGroupClickListener {

        /// 익스팬드/컬랩스 제스처를 무력화한다
        override fun onGroupClick(parent: ExpandableListView?, View: View?, groupPosition: Int, id: Long): Boolean {

            return true
        }

    }


    // 파일 내부 데이터 클래스

    private class PermissionItem(val title: String, val description: String, @DrawableRes val iconRes: Int)

    // 필드

    private var listAdapter: PermissionListAdapter? = null

    /**
     * Non-null only while the notification request started in onClickOk is pending; onResumeSetup
     * checks it and the request's callback clears it.
     */
    private var permissionRequest: PermissionChecker? = null

    // 뷰
    private var groupListView: ExpandableListView? = null
    

    // 데이터

    private var necessaryTitle: String? = null

    /**
     * Filled once in onCreate and passed to the adapter, which holds a reference to this same list
     * object.
     */
    private val necessaryPermList: ArrayList<PermissionItem> = ArrayList()

    private var optionTitle: String? = null
    private val optionPermList: ArrayList<PermissionItem> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.app_permission__activity)

        setTitleResId(R.string.top_title__app_permission)
        setBackArrow(false)

        necessaryTitle = getString(R.string.app_permission__necessary_title)
        necessaryPermList.add(PermissionItem(
            getString(R.string.app_permission__permission_device_id),
            getString(R.string.app_permission__permission_device_id_description),
            R.drawable.app_perm__device_id))

        optionTitle = getString(R.string.app_permission__option_title)
        // On Android 13 or later the storage entry is replaced by a media entry, and both use the
        // storage icon.
        if ( DeviceFeatures.instance.isAndroid13OrLater()) {
            optionPermList.add(PermissionItem(
                getString(R.string.app_permission__permission_media),
                getString(R.string.app_permission__permission_media_description),
                R.drawable.app_perm__storage))
        } else {
            optionPermList.add(PermissionItem(
                getString(R.string.app_permission__permission_storage),
                getString(R.string.app_permission__permission_storage_description),
                R.drawable.app_perm__storage))
        }
        optionPermList.add(PermissionItem(
            getString(R.string.app_permission__permission_camera),
            getString(R.string.app_permission__permission_camera_description),
            R.drawable.app_perm__camera))
        optionPermList.add(PermissionItem(
            getString(R.string.app_permission__permission_call_phone),
            getString(R.string.app_permission__permission_call_phone_description),
            R.drawable.app_perm__call))
        optionPermList.add(PermissionItem(
            getString(R.string.app_permission__permission_gps),
            getString(R.string.app_permission__permission_gps_description),
            R.drawable.app_perm__location))
        optionPermList.add(PermissionItem(
            getString(R.string.app_permission__permission_mic),
            getString(R.string.app_permission__permission_mic_description),
            R.drawable.app_perm__mic))

        // 노티 퍼미션 Android 13 레벨 (33) 부터 사용
        if ( DeviceFeatures.instance.isAndroid13OrLater()) {
            optionPermList.add(PermissionItem(
                    getString(R.string.app_permission__permission_noti),
                    getString(R.string.app_permission__permission_noti_description),
                    R.drawable.app_perm__noti))
        }

        // ui

        val appName: String = getString(R.string.solrerio_app__name)

        // Both guide texts are format strings that take the app name as their argument and are
        // formatted with the device's default locale.
        findViewById<TextView>(R.id.app_perm__tv_top_guide_title).text = String.format(Locale.getDefault(),
            getString(R.string.app_permission_top_guide_title_format), appName)
        findViewById<TextView>(R.id.app_perm__tv_top_guide_description).text = String.format(Locale.getDefault(),
            getString(R.string.app_permission_top_guide_description_format), appName)

        groupListView = findViewById(R.id.app_perm__elv_description_list)
        groupListView?.apply {

            // Removing the indicator hides the expand/collapse arrow, since groups cannot be
            // toggled anyway.
            setGroupIndicator(null)
            setOnGroupClickListener(GroupClickBlocker())
        }
        // The !! assertions cannot fail here because both titles were assigned earlier in this
        // method.
        listAdapter = PermissionListAdapter(this@AppPermissionActivity, necessaryTitle!!, necessaryPermList,
                optionTitle!!, optionPermList)
        groupListView?.apply {

            setAdapter(listAdapter)
            setOnChildClickListener(null)
        }


    } // onCreate


    override fun onResumeSetup() {

        // When the pending notification request reports through checkOnResume2 that it handled
        // this resume, the refresh and the expansion are skipped.
        if (permissionRequest?.checkOnResume2() == true) {
            return
        }

        // Refreshes the rows and then expands each group by index, so every group is open each
        // time the screen resumes.
        listAdapter?.notifyDataSetChanged()
        // listAdapter is set in onCreate, which runs before any resume, so this !! holds.
        val groupCount = listAdapter!!.groupCount
        for (i in 0 until groupCount) {
            groupListView?.expandGroup(i)
        }
    }

    /**
     * The back key is swallowed without calling super, so the screen can only be left through OK.
     */
    override fun onBackPressed() {
        return
    }

    fun onClickOk(v: View) {

        // 알림 권한은 한 번만 요청한다
        val pref = getSharedPreferences("PrefAppData", Context.MODE_PRIVATE)
        // "AppData.CheckOnceNotiPerm" marks that the notification prompt has already been shown;
        // it reads false until the callback below stores true.
        val isChecked = pref.getBoolean("AppData.CheckOnceNotiPerm", false)
        if (!isChecked &&  DeviceFeatures.instance.isAndroid13OrLater()) {
            // The request is stored in permissionRequest before check2 runs, so onResumeSetup can
            // see that it is pending.
            permissionRequest = PermissionChecker(object : PermissionChecker.PermissionCallback {

                override fun onCheckFinished(isPassed: Boolean, grantedPermissionSet: Set<String>,
                                              deniedPermissionSet: Set<String>) {

                    // The result is not inspected: whether the permission was granted or denied,
                    // the flag is set and the screen finishes, so the prompt is not shown again.
                    permissionRequest = null
                    pref.edit().run {

                        putBoolean("AppData.CheckOnceNotiPerm", true)
                        apply()
                    }
                    saveInitPermissionAndFinish()
                }

            })
            permissionRequest!!.setPermissions(Manifest.permission.POST_NOTIFICATIONS)
            permissionRequest!!.check2()
        } else {
            // Before Android 13, or once the single prompt has been shown, OK finishes right away.
            saveInitPermissionAndFinish()
        }
    }


    /**
     * Writes "AppData.CheckInitPermission" as true to "PrefAppData" and then closes the activity;
     * apply writes asynchronously, so finish is not held up by the write.
     */
    private fun saveInitPermissionAndFinish() {

        val pref = getSharedPreferences("PrefAppData", Context.MODE_PRIVATE)
        pref.edit().run {
            putBoolean("AppData.CheckInitPermission", true)
            apply()
        }
        finish()
    }

}
