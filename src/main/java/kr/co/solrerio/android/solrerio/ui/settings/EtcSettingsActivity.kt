/*
 * Shows a list of on/off switches whose groups are always expanded: two notification switches
 * stored in AppPrefs and one swing-analysis switch stored in EtcOptions. SettingsAdapter builds
 * each row through an OnOffViewHolder, which reads the current value for its group and child index
 * and keeps those indices so that a click can be traced back to its setting. A tap on a row's
 * button goes through OnOffListener to handleToggle, which writes the new value, in some cases
 * only after a POST_NOTIFICATIONS request or after showing a not-supported dialog. onResumeSetup
 * expands every group again and rebinds the rows so they match stored values, and
 * permissionRequest holds a pending permission check between handleToggle and its callback.
 */
package kr.co.solrerio.android.solrerio.ui.settings

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import app.base.BaseActivity
import app.common2.EtcOptions
import app.util.PermissionChecker
import app.common.AppPrefs
import app.common.PermissionDialogFactory
import app.core.ColorResolver
import app.core.DeviceFeatures
import app.core.SyLog

import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.swing_analysis.SwingAnalysisActivity

class EtcSettingsActivity : BaseActivity() {

    private lateinit var listView: ExpandableListView
    /**
     * Set while a notification-permission request is pending and cleared in its callback;
     * onResumeSetup checks it before refreshing the list.
     */
    private var permissionRequest: PermissionChecker? = null
    /**
     * Created in onCreate; while it is null, onResumeSetup skips the list refresh.
     */
    private var adapter: SettingsAdapter? = null

    /**
     * Row binder stored in the row view's tag, so getChildView can rebind a recycled view without
     * knowing the holder's concrete type.
     */
    private interface ViewHolder {
        fun bind(groupIndex: Int, childIndex: Int)
    }

    private class OnOffViewHolder : ViewHolder {

        private var titleView: TextView? = null
        private var descriptionView: TextView? = null
        val toggleButton: Button? get() = toggleView
        private var toggleView: Button? = null

        /**
         * Position from the last bind, read by handleToggle to pick which setting a click changes;
         * -1 until bind runs.
         */
        var groupIndex: Int = -1
            private set
        var childIndex: Int = -1
            private set

        /**
         * Inflates the row, caches its three child views and stores this holder as the view's tag,
         * so the holder is reused whenever that view is recycled.
         */
        fun inflate2(parent: ViewGroup): View =
            (MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.settings__lv_row_item_on_off_option, parent, false)
                .apply {
                    titleView = findViewById(R.id.settings__lv_row_item_on_off_option__tv_title)
                    toggleView = findViewById(R.id.settings__lv_row_item_on_off_option__btn_on_off)
                    descriptionView = findViewById(R.id.settings__lv_row_item_on_off_option__tv_description)
                    tag = this@OnOffViewHolder
                }

        /**
         * Position-to-setting mapping: group 0 child 0 is system notification, any other child of
         * group 0 is chat notification, and any other group is swing analysis; the button's
         * selected state mirrors the stored value.
         */
        override fun bind(groupIndex: Int, childIndex: Int) {
            this.groupIndex = groupIndex
            this.childIndex = childIndex

            val context = MyApplication.getAppContext()
            val eto = EtcOptions.getInstance()
            val on: Boolean
            val titleId: Int
            val descriptionId: Int

            if (groupIndex == 0) {
                if (childIndex == 0) {
                    on = AppPrefs.isSystemNotificationEnabled(context)
                    titleId = R.string.settings__etc__notification__system_noti_title
                    descriptionId = R.string.settings__etc__notification__system_noti_desc
                } else {
                    on = AppPrefs.isChatNotificationEnabled(context)
                    titleId = R.string.settings__etc__notification__chat_noti_title
                    descriptionId = R.string.settings__etc__notification__chat_noti_desc
                }
            } else {
                on = eto.isUseSwingAnalysis
                titleId = R.string.settings__etc__videogenic__swing_analysis_title
                descriptionId = R.string.settings__etc__videogenic__swing_analysis_desc
            }

            titleView?.setText(titleId)
            toggleView?.isSelected = on
            descriptionView?.setText(descriptionId)
        }
    }

    private class SettingsAdapter(private val onOffListener: OnOffListener) : BaseExpandableListAdapter() {

        /**
         * Packs both positions into one number, e.g. group 1 child 0 gives 10000; ids stay
         * distinct while each group has fewer than 10000 children.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long = (groupPosition * 10000 + childPosition).toLong()
        override fun hasStableIds(): Boolean = false

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

        /**
         * Fixed layout: group 0 has two rows and group 1 has one, and these counts must match the
         * index cases in OnOffViewHolder.bind and handleToggle.
         */
        override fun getGroupCount(): Int = 2

        override fun getChildrenCount(groupPosition: Int): Int = if (groupPosition == 0) 2 else 1

        override fun getGroup(groupPosition: Int): Any = groupPosition

        override fun getChild(groupPosition: Int, childPosition: Int): Any = groupPosition * 10000 + childPosition

        override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

        /**
         * A recycled view already carries its holder in the tag, otherwise a new holder inflates
         * one. The click listener is replaced on every bind, and since it passes the holder rather
         * than fixed positions, handleToggle reads whatever indices that holder was last bound to.
         */
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View =
            (convertView ?: OnOffViewHolder().run { inflate2(parent!!) }).apply {
                val holder = tag as ViewHolder
                holder.bind(groupPosition, childPosition)
                if (holder is OnOffViewHolder) {
                    holder.toggleButton?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            onOffListener.onToggle(holder)
                        }
                    })
                }
            }

        /**
         * Header title: position 0 gets the notification title and any other position the
         * videogenic title.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View =
            (convertView ?: (MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.setup__lv_row_group_menu_group, parent, false)).apply {
                    findViewById<TextView>(R.id.settings__lv_row_group_title).setText(
                        when (groupPosition) {
                            0 -> R.string.settings__etc__group_title_notificaiton
                            else -> R.string.settings__etc__group_title_videogenic
                        }
                    )
                }
    }

    private interface OnOffListener {

        fun onToggle(holder: OnOffViewHolder)
    }

    /**
     * Consuming every group click keeps groups from collapsing, so all rows stay visible.
     */
    private class GroupClickListener : ExpandableListView.OnGroupClickListener {
        override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean = true
    }

    private class ChildClickListener : ExpandableListView.OnChildClickListener {
        /**
         * Returning false leaves child clicks unhandled; settings change only through the row
         * button's listener.
         */
        override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean = false
    }

    /**
     * When the pending permission check reports true, this pass returns before touching the list;
     * otherwise every group is expanded and notifyDataSetChanged rebinds rows so buttons show
     * stored values.
     */
    override fun onResumeSetup() {
        /* Checking result of permission request */
        if (permissionRequest?.checkOnResume2() == true) return

        /* Setup UI elements. */
        adapter?.also {
            listView.run {
                for (gri in 0 until it.groupCount) {
                    if (!isGroupExpanded(gri)) expandGroup(gri)
                }
                it.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitleResId(R.string.top_title__settings_etc)

        // The group indicator is removed because groups are never collapsed, and the group click
        // listener enforces that.
        listView = ExpandableListView(this).apply {
            setBackgroundColor(ColorResolver.getColor3(this@EtcSettingsActivity, R.color.settings__etc__menu_bg))
            setGroupIndicator(null)
            setOnGroupClickListener(GroupClickListener())
        }
        // -1 is MATCH_PARENT, so the list fills the content area in both directions.
        setContentView(listView, FrameLayout.LayoutParams(-1, -1))

        adapter = SettingsAdapter(object : OnOffListener {
            override fun onToggle(holder: OnOffViewHolder) {
                handleToggle(holder)
            }
        })
        listView.setAdapter(adapter)
        listView.setOnChildClickListener(ChildClickListener())
    }

    /**
     * The new value is the inverse of the button's selected state. For group 0 on Android 13 or
     * later, switching on writes the value only in the permission callback when granted, and
     * notifyDataSetChanged then refreshes the button; a denial leaves both setting and button
     * unchanged. Switching off, or older Android, writes at once and updates the button at the
     * end.
     */
    private fun handleToggle(oofVh: OnOffViewHolder) {
        SyLog.error("!!! ${oofVh.groupIndex}, ${oofVh.childIndex}")
        var on = !(oofVh.toggleButton?.isSelected ?: false)

        val eto = EtcOptions.getInstance()

        if (oofVh.groupIndex == 0) {
            if (on && DeviceFeatures.instance.isAndroid13OrLater()) {/* Android 13 or Later */
                permissionRequest = PermissionDialogFactory.createPermissionDialog(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    object : PermissionChecker.PermissionCallback {
                        override fun onCheckFinished(
                            isGranted: Boolean,
                            grantedPermissionSet: Set<String>,
                            deniedPermissionSet: Set<String>
                        ) {
                            // Cleared first so onResumeSetup no longer defers to a request that
                            // has finished.
                            permissionRequest = null

                            if (isGranted) {
                                if (oofVh.childIndex == 0) {
                                    AppPrefs.setSystemNotificationEnabled(this@EtcSettingsActivity, on)
                                } else {
                                    AppPrefs.setChatNotificationEnabled(this@EtcSettingsActivity, on)
                                }
                                adapter?.notifyDataSetChanged()
                            } else {
                                return
                            }
                        }
                    })
                // The request is stored before check2 so onResumeSetup can see it while pending;
                // returning skips the button update below, which the callback handles instead.
                permissionRequest!!.check2()
                return
            } else {/* Not Android 13 or Later */
                if (oofVh.childIndex == 0) {
                    AppPrefs.setSystemNotificationEnabled(this@EtcSettingsActivity, on)
                } else {
                    AppPrefs.setChatNotificationEnabled(this@EtcSettingsActivity, on)
                }
            }
        } else if (oofVh.groupIndex == 1) {
            // On an unsupported device swing analysis cannot be enabled: a message is shown and
            // the value is forced to false, so both the option and the button end up off.
            if (on && !SwingAnalysisActivity.isSupported) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.settings__etc__videogenic__msg_not_support_swing_analysis)
                    .setPositiveButton(R.string.etc__ok, null)
                    .create().show()
                on = false
            }

            eto.isUseSwingAnalysis = on
        }

        /* Changing on/off state */
        oofVh.toggleButton?.isSelected = on
    }
}
