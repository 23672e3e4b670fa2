/*
 * Shows recommended friends in a one-group expandable list. Each row has an add button, and when
 * AppConfig.hasLegacy is set a long press offers to block that friend. The adapter reads the
 * shared friends list directly. loadFriends fills that list from FriendDao, and updateView
 * refreshes the adapter and switches to the no-friends view when the list is empty. Adding runs
 * FriendAddTask behind a progress dialog, and its callback removes the friend on success. Blocking
 * runs FriendBlockTask and reloads on result 1. Registry ids 33, 36 and 37 reach the activity
 * through a weakly held handler, which is registered in onCreate and unregistered in onDestroy.
 */
package kr.co.solrerio.android.solrerio.ui.friends

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.base.BaseActivity
import app.callback.TaskCallback
import app.chat.message.AppInfo
import app.chat.message.Friend
import app.chat.message.FriendDao
import app.common.KakaoShareHelper
import app.common2.HandlerRegistry
import app.core.SyLog
import app.download.FileDownloader
import app.download.FriendAddTask
import app.util.StringUtils
import app.util.cast.FriendBlockTask
import auth.UserSession
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.Locale
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.R

class FriendsAddActivity : BaseActivity() {

    private lateinit var _lvRecommendFriends: ExpandableListView
    private lateinit var _rfListAdapter: FriendListAdapter
    private lateinit var _vListViewBottomLine: View
    private lateinit var _vgNoFriends: ViewGroup
    private var progressDialog: ProgressDialog? = null

    private lateinit var _adapterInstance: FileDownloader

    /**
     * Backing list for the adapter, the add callback and loadFriends; the adapter indexes it by
     * child position, so every change should be followed by notifyDataSetChanged to keep the list
     * view in step.
     */
    private val friends = mutableListOf<Friend>()
    /**
     * Holds the running add task so onPause can cancel it; the add callback clears it.
     */
    private var currentTask: AsyncTask<*, *, *>? = null
    /**
     * Handler given to HandlerRegistry; it holds this activity only weakly.
     */
    private val handler = WeakActivityHandler(this)

    // setOnItemLongClickListener
    private val itemLongClickListener =
            AdapterView.OnItemLongClickListener { parent, view, position, id ->
                onRecommendItemLongClick(parent, view, position, id)
            }
    private val clickListener = View.OnClickListener { v -> openSearchMember(v) }
    // 친구 추가 콜백
    private val friendAddCallback = object : FriendAddTask.ResultListener {
        // Called when FriendAddTask finishes. Result 0 means success: the friend is dropped from
        // the list and a success toast is shown. Any other value leaves the row and shows a
        // failure toast. Both paths close the dialog opened in addFriend.
        override fun onResult(result: Int, addedFriend: Friend) {
            dismissProgress()
            currentTask = null
            val addedUserName = addedFriend!!.nickName
            if (result == 0) {
                friends.remove(addedFriend)
                _rfListAdapter.notifyDataSetChanged()
                var form = getString(R.string.freinds_search__msg_sucess_add_friend_form)
                val msg = String.format(form, addedUserName)
                Toast.makeText(this@FriendsAddActivity, msg, Toast.LENGTH_LONG).show()
            } else {
                val form = getString(R.string.freinds_search__msg_fail_add_friend_form)
                val msg = String.format(form, addedUserName)
                Toast.makeText(this@FriendsAddActivity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun openSearchMember(view: View) {
        val intent = Intent(this, SearchMemberActivity::class.java)
        startActivity(intent)
    }

    /**
     * Asks whether to block the long-pressed friend. It returns false on every path, so the press
     * is not reported as consumed.
     */
    private fun onRecommendItemLongClick(
            parent: AdapterView<*>,
            view: View?,
            itemIndex: Int,
            id: Long
    ): Boolean {
        // The listener is attached only under hasLegacy in onCreate; this check keeps the same
        // rule.
        if (!AppConfig.hasLegacy) {
            return false
        }
        // Only child rows lead to the dialog; a long press on the group header does nothing.
        val positionType = ExpandableListView.getPackedPositionType(id)
        if (positionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // The flat index counts the header as a row, so it is turned back into group and child
            // positions before the Friend is looked up.
            val position2 = (parent as ExpandableListView).getExpandableListPosition(itemIndex)
            val groupPosition = ExpandableListView.getPackedPositionGroup(position2)
            val childPosition = ExpandableListView.getPackedPositionChild(position2)
            val friend = _rfListAdapter.getChild(groupPosition, childPosition) as Friend
            val msg: CharSequence = run {
                val form = R.string.friends_block__msg_form_ask_block_friend
                String.format(getString(form), friend.nickName)
            }
            AlertDialog.Builder(this)
                    .setTitle(R.string.friends_block__title_ask_block_friend)
                    .setMessage(msg)
                    .setNegativeButton(R.string.etc__cancel, null)
                    .setPositiveButton(R.string.etc__ok) { d, w -> onBlockConfirmed(friend, d, w) }
                    .create().show()
        }
        return false
    }

    /**
     * Blocks one friend by server id; TaskCompleteListener reloads the list when the task reports
     * 1.
     */
    private fun onBlockConfirmed(friend: Friend, d: DialogInterface, w: Int) {
        val blockFids = HashSet<Long>()
        blockFids.add(friend.serverId)
        FriendBlockTask.start(this, blockFids, TaskCompleteListener(this), true, true)
    }

    private fun dismissProgress() {
        progressDialog?.let {
            it.dismiss()
            progressDialog = null
        }
    }

    /**
     * Refills friends from the local FriendDao. The list stays empty when the session data is
     * invalid or AppInfo is missing or not activated for friends, and updateView then shows the
     * no-friends view.
     */
    private fun loadFriends() {
        friends.clear()
        // 사용자 정보 체크
        val user = UserSession.getInstance()
        if (!user.isUserDataValid) {
            return
        }
        // 앱 정보 체크
        val appInfo = AppInfo.load()
        if (appInfo == null || !appInfo.isFriendsActivation) {
            SyLog.warn("app info empty")
            return
        } else {
            // 추천 친구 조회
            val friendsDao = FriendDao()
            val recommendFriends = friendsDao.getFriendsByTypes(intArrayOf(2), false, 1)
            friends.addAll(recommendFriends!! as List<Friend>)
        }
    }

    private fun onKakaoFriendsClick(v: View?) {
        KakaoShareHelper.shareInvite(this)
    }

    /**
     * Returning true consumes the header click, so tapping the single group never collapses it.
     */
    private fun consumeGroupClick(
            parent: ExpandableListView,
            v: View,
            groupPosition: Int,
            id: Long
    ): Boolean {
        return true
    }

    /**
     * Optionally reloads, then refreshes the adapter (which also re-expands the group) and swaps
     * the bottom line for the empty-state view when no friends remain.
     */
    private fun updateView(loadData: Boolean) {
        if (loadData) {
            loadFriends()
        }
        _rfListAdapter.notifyDataSetChanged()
        if (friends.size == 0) {
            _vListViewBottomLine.visibility = View.GONE
            _vgNoFriends.visibility = View.VISIBLE
        } else {
            _vListViewBottomLine.visibility = View.VISIBLE
            _vgNoFriends.visibility = View.GONE
        }
    }

    /**
     * The dialog is neither indeterminate nor cancelable by the user; it is closed by
     * friendAddCallback or by onPause. The task runs serially.
     */
    private fun addFriend(target: Friend) {
        var form = getString(R.string.freinds_search__msg_inserting_friend)
        val msg = String.format(form, target.nickName)
        progressDialog = ProgressDialog.show(this, null, msg, false, false)
        val task = FriendAddTask(target, friendAddCallback)
        currentTask = task
        task.executeSerial()
    }

    private fun clearFriends() {
        friends.clear()
    }

    // 친구 목록 관련 이벤트 수신
    fun handleRegistryMessage(msg: Message) {
        // Only what 17 is handled. The loop stops at the first id among 33, 36 and 37, and 33 also
        // empties the list. Whatever ids arrive, a resumed activity is rebuilt from the DAO;
        // otherwise nothing is redrawn here.
        if (msg.what == 17) {
            val events = HandlerRegistry.getMessageIds(msg.obj)!!
            for (event in events) {
                val handled = when (event) {
                    33 -> {
                        clearFriends()
                        true
                    }
                    36, 37 -> true
                    else -> false
                }
                if (handled) {
                    break
                }
            }
            if (isResumed) {
                onResumeSetup()
            }
            return
        }
    }

    /**
     * Clears and reloads from the DAO, then redraws.
     */
    override fun onResumeSetup() {
        clearFriends()
        updateView(true)
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.friends_search__fm_main)
        setTitleResId(R.string.top_title__friends_add)

        val vg = findViewById<View>(R.id.friends_search__vg_kakao_friends)
        // Hides the Kakao invite row when the default locale's language is Japanese, comparing
        // three-letter ISO language codes.
        if (Locale.getDefault().getISO3Language().equals(Locale.JAPANESE.getISO3Language(), ignoreCase = true)) {
            vg.visibility = View.GONE
        } else {
            vg.visibility = View.VISIBLE
            vg.setOnClickListener { v -> onKakaoFriendsClick(v) }
        }

        findViewById<View>(R.id.freinds_search__vg_search_ok_member).setOnClickListener(clickListener)

        _lvRecommendFriends = findViewById(R.id.friends_search__lv_recommend_friend_list)
        _lvRecommendFriends.setGroupIndicator(null)
        _lvRecommendFriends.setOnGroupClickListener { parent, v, groupPosition, id ->
            consumeGroupClick(parent, v, groupPosition, id)
        }
        // Child clicks are not handled; rows act through their add button and, under hasLegacy, a
        // long press.
        _lvRecommendFriends.setOnChildClickListener(null)
        if (AppConfig.hasLegacy) {
            _lvRecommendFriends.setOnItemLongClickListener(itemLongClickListener)
        }
        _rfListAdapter = FriendListAdapter()
        // getChildView asks this downloader for missing profile images, and onPause cancels its
        // downloads.
        _adapterInstance = FileDownloader(_rfListAdapter)
        _lvRecommendFriends.setAdapter(_rfListAdapter)
        _vListViewBottomLine = findViewById(R.id.friends_search__v_recommend_friend_list_bottom)
        _vgNoFriends = findViewById(R.id.friends_search__fm_main__vg_no_friends)

        // The same ids must be passed to unregister in onDestroy.
        val sig = intArrayOf(33, 36, 37)
        HandlerRegistry.getInstance().register(sig, handler)
    }

    override fun onDestroy() {
        val sig = intArrayOf(33, 36, 37)
        HandlerRegistry.getInstance().unregister(sig, handler)
        super.onDestroy()
    }

    /**
     * Leaving the screen closes the progress dialog, cancels any running add task and stops image
     * downloads.
     */
    override fun onPause() {
        super.onPause()
        dismissProgress()
        currentTask?.let {
            it.cancel(true)
            currentTask = null
        }
        _adapterInstance.cancelDownload()
    }

    // 이벤트 수신 - 핸들러
    private class WeakActivityHandler(activity: FriendsAddActivity) : Handler() {

        /**
         * With a weak reference the activity can be collected while messages are still queued;
         * such messages are then dropped.
         */
        private val activityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            activityRef.get()?.handleRegistryMessage(msg)
        }
    }

    // 친구 차단 - 콜백
    private class TaskCompleteListener(private val activity: FriendsAddActivity) :
            TaskCallback {

        /**
         * Only result 1 reloads the list; other results leave it unchanged. Unlike the handler,
         * this listener holds the activity strongly.
         */
        override fun onTaskFinished(task: AsyncTask<*, *, *>, result: Int) {
            if (result == 1) {
                activity.updateView(true)
            }
        }
    }

    // 친구 추천 - ExpandableListView Adapter
    private inner class FriendListAdapter : BaseExpandableListAdapter() {

        /**
         * All friends are children of the one group, so the child position indexes friends
         * directly and groupPosition is ignored.
         */
        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return friends[childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            // Example: group 0, child 3 gives id 3; group 1, child 3 would give 100003.
            return (groupPosition * 100000 + childPosition).toLong()
        }

        override fun getChildView(
                groupPosition: Int,
                childPosition: Int,
                isLastChild: Boolean,
                convView: View?,
                parent: ViewGroup?
        ): View {
            // Rows are recycled, so the name, the add listener and the image are set again on
            // every bind.
            var view = convView
            if (view == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.friends__1_lv_row_friend, parent, false)
            }
            val friend = friends[childPosition]
            val imageView = view!!.findViewById<ImageView>(R.id.friends__1_iv_row_image)
            val nameView = view.findViewById<TextView>(R.id.friends__1_tv_row_name)
            nameView.setBackgroundColor(0xFF0000)
            val addBtn = view.findViewById<Button>(R.id.friends__1_btn_add_friend)
            addBtn.visibility = View.VISIBLE
            addBtn.setOnClickListener { addFriend(friend) }
            // The placeholder is set first, so a recycled row never keeps the previous friend's
            // picture.
            imageView.setImageResource(R.drawable.friends__iv_empty_profile_image)
            val imageUrl = friend.profileImageUrl
            // Runs only when both the remote URL and the local path are present. The cached file
            // is decoded at half width and height (inSampleSize 2, so a 200x200 file becomes
            // 100x100). If decoding fails, the URL is downloaded into that path.
            if (!imageUrl.isNullOrBlank() && !friend.profileImagePath.isNullOrBlank()) {
                val opt = BitmapFactory.Options()
                opt.inSampleSize = 2
                val userImage = BitmapFactory.decodeFile(friend.profileImagePath, opt)

                if (userImage != null) {
                    imageView.setImageBitmap(userImage)
                } else {
                    val key = imageUrl
                    // If this view is already tagged with the same URL, the earlier pending
                    // request is removed before a new one starts.
                    if (imageView.tag != null && imageView.tag as String == key) {
                        _adapterInstance.removeUrl(key)
                    }
                    imageView.tag = key
                    _adapterInstance.download(imageUrl, friend.profileImagePath)
                }
            }
            nameView.text = friend.nickName
            return view
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return friends.size
        }

        override fun getGroup(groupPosition: Int): Any? {
            return null
        }

        /**
         * One group when there are friends and none otherwise, so an empty list shows no header.
         */
        override fun getGroupCount(): Int {
            val size = friends.size
            return if (size == 0) 0 else 1
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(
                groupPosition: Int,
                isExpanded: Boolean,
                convView: View?,
                parent: ViewGroup?
        ): View {
            var view = convView
            if (view == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.friends__1_lv_group_friend_list, parent, false)
            }
            val baseTitle = getString(R.string.freinds_search__list_group_title)
            val count = friends.size
            // Example: with 5 friends the header shows the base title followed by (5).
            val newTitle = if (count > 0) StringUtils.formatUs("%s(%d)", baseTitle, count) else baseTitle
            val headerText = view!!.findViewById<TextView>(R.id.friends__1_lv_group_title)
            headerText.text = newTitle
            return view
        }

        /**
         * Ids come from positions rather than from friends, so they change when rows are removed.
         */
        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

        /**
         * Expands every group before refreshing, because header clicks are consumed and cannot
         * open a collapsed group.
         */
        override fun notifyDataSetChanged() {
            for (i in 0 until groupCount) {
                if (!_lvRecommendFriends.isGroupExpanded(i)) {
                    _lvRecommendFriends.expandGroup(i)
                }
            }
            super.notifyDataSetChanged()
        }
    }

}
