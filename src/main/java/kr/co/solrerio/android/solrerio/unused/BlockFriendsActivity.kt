/*
 * Lists the user's blocked friends in grouped, always-expanded rows, lets the user select some or
 * all of them and, after a confirmation dialog, unblocks the selection through FriendDao. Group
 * lists are loaded from FriendDao into allGroups, or into searchGroups while a keyword search is
 * active, and visibleGroups aliases whichever one the adapter should draw. Selection lives in
 * selectedIds and is checked against allFriendIds to drive the select-all toggle. onResumeSetup
 * registers a handler for registry ids 35 and 37, and onPause unregisters it, so outside changes
 * mark the list for reload.
 */
package kr.co.solrerio.android.solrerio.unused

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog

import auth.UserSession
import app.base.BaseActivity
import app.common2.HandlerRegistry
import app.chat.message.AppInfo
import app.chat.message.FriendDao
import app.chat.message.Friend
import app.download.FileDownloader
import app.core.SyLog
import app.geometry.ItemGroup

import java.lang.ref.WeakReference

import kr.co.solrerio.android.solrerio.R

class BlockFriendsActivity : BaseActivity() {
    private lateinit var _etSearch: EditText
    private lateinit var _btnSearchCancel : Button
    private lateinit var _elvFriendList: ExpandableListView
    /**
     * Normal shows allGroups; Search shows searchGroups filled from the keyword typed in
     * _etSearch.
     */
    private var searchMode = SearchMode.Normal
    private val searchHintRes = R.string.friends_block__et_hint_keyword_search
    private lateinit var _friendListAdapter: FriendListAdapter
    /**
     * Always the same object as allGroups or searchGroups, so clearing or filling it changes that
     * list too.
     */
    private var visibleGroups = ArrayList<ItemGroup>()
    private var allGroups = ArrayList<ItemGroup>()
        get() {
            return field
        }
    private var searchGroups = ArrayList<ItemGroup>()
        get() {
            return field
        }
    private var allFriendIds = HashSet<Long>()
        get() {
            return field
        }
    private var selectedIds = HashSet<Long>()
        set(value) {
            field = value
        }
        get() {
            return field
        }
    private lateinit var _tbSelectAll: ToggleButton
    private lateinit var _btnRelease: Button
    /**
     * When true, the next refresh from onResumeSetup reloads from the database instead of
     * redrawing the cached groups.
     */
    private var reloadPending = true
    private lateinit var _adapterInstance: FileDownloader
    /**
     * Created at construction, so onHandlerMessage is reached through a weak reference.
     */
    private val handler: Handler = ActivityHandler(this)

    /**
     * Tapping a row toggles that friend and redraws the list so every row's button matches
     * selectedIds.
     */
    private val childClickListener =
        ExpandableListView.OnChildClickListener { _, _, groupPosition, childPosition, _ ->
            val friend: Friend = _friendListAdapter.getChild(groupPosition, childPosition) as Friend
            toggleFriendSelection(friend.serverId, true)
            true
        }

    private val rowSelectListener = View.OnClickListener{ view ->
        when(view.id) {
            R.id.friends_block__row_btn_select -> {
                // toggle
                val selectButton = view as Button
                // The row button flips its own state, so the toggle below passes false and skips a
                // redraw of the list.
                selectButton.isSelected = !selectButton.isSelected

                val friendId = selectButton.tag as Long
                toggleFriendSelection(friendId, false)
            }
        }
    }

    /**
     * Joins the selected ids with commas, for example {7, 12} gives "7,12," and then "7,12" once
     * the trailing comma is cut. The order follows the HashSet's iteration.
     */
    private val releaseDialogListener = DialogInterface.OnClickListener { _, _ ->
        val builder = StringBuilder()
        for(friendId in selectedIds) {
            builder.append(friendId)
            builder.append(",")
        }
        builder.run {
            val lastIndex = length - 1
            // The release button only opens this dialog when selectedIds is not empty, so the
            // builder holds at least one id here.
            if(this[lastIndex] == ',') {
                this.replace(lastIndex, lastIndex + 1, "")
            }
        }
        val idStr = builder.toString()
        // Only a successful update reloads the list and then notifies registry id 39.
        if(FriendDao().updateBlockByIds(idStr, false)) {
            reloadPending = true
            onResumeSetup()

            HandlerRegistry.getInstance().notifyOne(39, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clears the selection and group lists before the views exist; onResumeSetup fills them
        // later.
        resetState()
        setContentView(R.layout.friends_block__friends_activity)

        _etSearch = findViewById(R.id.common__keyword_search__et_keyword)
        _etSearch.setHint(searchHintRes)
        // Touching the field switches to search mode; returning false lets the touch still focus
        // the field.
        _etSearch.setOnTouchListener { _, _ ->
            setSearchMode(SearchMode.Search)
            false
        }
        _etSearch.setOnEditorActionListener { _, actionId, _ ->
            if((actionId and 0xFF) > 0) {
                // keyboard will be invisible, but keep keyword text
                hideKeyboard(false)
            }
            true
        }

        _btnSearchCancel = findViewById(R.id.common__keyword_search__btn_search_cancel)
        _btnSearchCancel.setOnClickListener {
            setSearchMode(SearchMode.Normal)
        }

        _elvFriendList = findViewById(R.id.friends__block_friends__lv_friend_list)
        _elvFriendList.setGroupIndicator(null)
        // Returning true consumes group clicks, so groups cannot collapse; the adapter keeps them
        // expanded.
        _elvFriendList.setOnGroupClickListener { _, _, _, _ -> true }
        _elvFriendList.setOnChildClickListener(childClickListener)

        _friendListAdapter = FriendListAdapter()
        // Wraps the list adapter; its pending downloads are cancelled in onPause.
        _adapterInstance = FileDownloader(_friendListAdapter)
        _elvFriendList.setAdapter(_friendListAdapter)
    }

    fun onHandlerMessage(msg: Message) {
        when(msg.what) {
            17 -> {
                // Reloads only when the batch of ids in msg.obj contains 35 or 37; a resumed
                // activity reruns onResume at once, while a paused one keeps reloadPending for
                // later.
                val msgIds = HandlerRegistry.getMessageIds(msg.obj)!!
                for(msgId in msgIds) {
                    if(msgId == 35 || msgId == 37) {
                        reloadPending = true
                        break
                    }
                }

                if(isResumed && reloadPending) {
                    onResume()
                }
            }
        }
    }

    private fun resetState() {
        searchMode = SearchMode.Normal
        // Aliases visibleGroups to allGroups first, so the clear below empties allGroups too.
        visibleGroups = allGroups
        visibleGroups.clear()
        searchGroups.clear()
        allFriendIds.clear()
        selectedIds.clear()
        reloadPending = true
    }

    private fun setSearchMode(mode: SearchMode) {
        // Skips the UI reset when the mode is already the requested one, which also avoids
        // clearing the keyword.
        if(searchMode == mode) {
            SyLog.debug("same search mode:$mode")
            return
        }
        searchMode = mode

        updateSearchUi()

        // Normal mode shows the cached allGroups without a query; Search mode reloads, and with an
        // empty keyword that copies allGroups into searchGroups.
        if(searchMode == SearchMode.Normal) {
            refreshList(false)
        } else {
            refreshList(true)
        }
    }

    private fun updateSearchUi() {
        if(searchMode == SearchMode.Normal) {
            _btnSearchCancel.visibility = View.GONE
            _etSearch.setHint(searchHintRes)
            _etSearch.removeTextChangedListener(searchTextWatcher)
        } else {
            _btnSearchCancel.visibility = View.VISIBLE
            _etSearch.hint = ""
            // Removing before adding keeps a single watcher registered when search mode is entered
            // again.
            _etSearch.removeTextChangedListener(searchTextWatcher)
            _etSearch.addTextChangedListener(searchTextWatcher)
        }
        updateEmptyState()
        // Clears the keyword as well. In search mode the watcher is already attached, so clearing
        // non-empty text triggers one more refreshList(true).
        hideKeyboard(true)
    }

    protected fun hideKeyboard(resetKeyword: Boolean) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(_etSearch.windowToken, 0)
        _etSearch.clearFocus()
        if(resetKeyword) {
            _etSearch.text.clear()
        }
    }

    private fun loadFriends() {
        visibleGroups.clear()
        // Ids and selection are reset only when reloading the full list. A search query leaves
        // them intact and adds its result ids to allFriendIds.
        if(visibleGroups === allGroups) {
            allFriendIds.clear()
            selectedIds.clear()
        }

        // Loading needs a valid user session, stored app info and the friends activation flag.
        // Failing any of these empties every list and id set.
        val isEnabled = if(UserSession.getInstance().isUserDataValid) {
            val appInfo = AppInfo.load()
            if(appInfo == null) {
                SyLog.warn("app info empty")
                false
            } else if(appInfo.isFriendsActivation == true) {
                true
            } else {
                SyLog.warn("friends inactivation")
                false
            }
        } else {
            SyLog.warn("logoff state")
            false
        }

        if(!isEnabled) {
            allGroups.clear()
            searchGroups.clear()
            allFriendIds.clear()
            selectedIds.clear()
            return
        }

        val keyword = if (searchMode == SearchMode.Search) {
            val keyword = _etSearch.text.toString()
            // An empty keyword shows the full cached list without querying the database.
            if (TextUtils.isEmpty(keyword)) {
                searchGroups.addAll(allGroups)
                return
            }
            keyword
        } else {
            ""
        }

        val groups = FriendDao().getGroupedFriends(intArrayOf(1, 2), true, keyword) as List<ItemGroup>
        for(group in groups) {
            // Collects every friend's server id so select-all can pick all of them and the title
            // can show the count.
            for(i in 0 until group.getItemCount()) {
                val friend = group.getItem(i) as Friend
                allFriendIds.add(friend.serverId)
            }
            visibleGroups.add(group)
        }
    }

    override fun defaultUiStyle() = TopUiStyle.ActionBarCustom

    override fun createTitleViews() : Pair<View, TextView> {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val titleView = inflater.inflate(R.layout.friends_block__top_title, null)
        titleView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        setTitleView(titleView.findViewById(R.id.friends_block__tv_title))
        _tbSelectAll = titleView.findViewById(R.id.friends_bolck__btn_select_all)
        // The toggle's new checked state decides whether every known id is selected or the
        // selection is emptied.
        _tbSelectAll.setOnClickListener {
            if(_tbSelectAll.isChecked) {
                selectedIds.addAll(allFriendIds)
            } else {
                selectedIds.clear()
            }
            _friendListAdapter.notifyDataSetChanged()
        }
        _btnRelease = titleView.findViewById(R.id.friends_bolck__btn_release)
        _btnRelease.setOnClickListener {
            if(selectedIds.size == 0) {
                Toast.makeText(this, R.string.friends_block__msg_no_one_selected_for_release,
                    Toast.LENGTH_LONG).show()
            } else {
                // Names the first id from HashSet iteration in the message. With 3 selected the
                // message gets that nickname and the count 2 for the others.
                val friendId = selectedIds.iterator().next()
                val friend = FriendDao().getFriendById(friendId)
                val msg:String
                if(selectedIds.size == 1) {
                    val format = resources.getString(R.string.friends_block__msg_form_ask_release_block_one)
                    msg = String.format(format, friend.nickName)
                } else {
                    val format = resources.getString(R.string.friends_block__msg_form_ask_release_block_one_more)
                    msg = String.format(format, friend.nickName, selectedIds.size - 1)
                }

                AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setNegativeButton(R.string.etc__cancel, null)
                    .setPositiveButton(R.string.etc__ok, releaseDialogListener)
                    .create().show();
            }
        }
        return Pair<View,TextView>(titleView, getTitleView() as TextView)
    }

    public override fun onResumeSetup() {
        val emptyBlockView = findViewById<View>(R.id.friends_block__vg_empty_block)
        val mainLayout = findViewById<View>(R.id.friends_block__vg_main)

        // initialize data, ui
        if(FriendDao().countBlockedFriends() == 0) {
            emptyBlockView.visibility = View.VISIBLE
            mainLayout.visibility = View.INVISIBLE
            _btnRelease.visibility = View.INVISIBLE
            resetState()
            updateSearchUi()
            refreshList(false)

            reloadPending = false
        } else {
            emptyBlockView.visibility = View.INVISIBLE
            mainLayout.visibility = View.VISIBLE
            updateSearchUi()
            // reloadPending stays true while allGroups is still empty, so a later resume tries to
            // load again.
            refreshList(reloadPending)

            if(allGroups.size > 0) {
                reloadPending = false
            }
        }
        // Runs after the empty view's visibility is set, because updateEmptyState reads that
        // visibility.
        updateEmptyState()

        val msgIds = intArrayOf(35, 37)
        HandlerRegistry.getInstance().register(msgIds, handler)
    }

    override fun onPause() {
        super.onPause()

        // Same ids as registered in onResumeSetup, so messages stop while the activity is paused.
        val msgIds = intArrayOf(35, 37)
        HandlerRegistry.getInstance().unregister(msgIds, handler)
        _adapterInstance.cancelDownload()
    }

    private fun refreshList(loadData: Boolean) {
        // Picks the list the adapter reads before any load, so loadFriends fills the right one.
        // Leaving search mode drops the search results.
        if (searchMode == SearchMode.Normal) {
            searchGroups.clear()
            this.visibleGroups = allGroups
        } else {
            this.visibleGroups = searchGroups
        }
        if(loadData) {
            loadFriends()
        }

        val title = resources.getString(R.string.top_title__friends_block)
        // Appends the known id count to the title, for example 4 ids give "title(4)". Zero shows
        // the plain title.
        setTitleText(if(allFriendIds.size > 0) {
            title + "(" + (allFriendIds.size) + ")"
        } else {
            title
        })
        _friendListAdapter.notifyDataSetChanged()
    }

    private fun toggleFriendSelection(friendId: Long, refreshList: Boolean) {
        val prevSelected = selectedIds.contains(friendId)
        if(!prevSelected) { // select
            selectedIds.add(friendId)
            // Checks select-all once every known id is selected and unchecks it when none remain.
            // Counts in between leave the toggle as it was.
            if(selectedIds.size == allFriendIds.size) {
                _tbSelectAll.setChecked(true)
            }
        } else { // release
            selectedIds.remove(friendId)
            if(selectedIds.size == 0) {
                _tbSelectAll.setChecked(false)
            }
        }
        if(refreshList) {
            _friendListAdapter.notifyDataSetChanged()
        }
    }

    private fun updateEmptyState() {
        // Select-all is hidden during search and while the empty view is visible.
        val isEmptyFriends = (findViewById<View>(R.id.friends_block__vg_empty_block)).getVisibility() == View.VISIBLE
        if(searchMode == SearchMode.Search || isEmptyFriends) {
            _tbSelectAll.visibility = View.INVISIBLE
        } else {
            _tbSelectAll.visibility = View.VISIBLE
        }
    }

    private val searchTextWatcher = object: TextWatcher {
        // Each edit reruns the keyword query against the database.
        override fun afterTextChanged(s: Editable) {
            refreshList(true)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }
    }

    private enum class SearchMode() {
        Normal, Search,
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep it alive; messages that
     * arrive after it is collected are dropped.
     */
    private class ActivityHandler(activity: BlockFriendsActivity) : Handler() {
        private val activityRef: WeakReference<BlockFriendsActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity: BlockFriendsActivity? = activityRef.get()
            activity?.onHandlerMessage(msg)
        }
    }

    private inner class FriendListAdapter(): BaseExpandableListAdapter() {
        private val context = this@BlockFriendsActivity
        private val outerActivity = this@BlockFriendsActivity

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            // Reads from visibleGroups, so positions always refer to the list currently shown.
            return visibleGroups.get(groupPosition).getItem(childPosition)
        }

        override fun getChildId(groupPosition: Int, childPosition: Int) =
            (groupPosition * 100000 + childPosition).toLong()

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.friends_block__lv_row_friend, parent, false)
            val friend: Friend = getChild(groupPosition, childPosition) as Friend
            view.findViewById<TextView>(R.id.friends_block__row_tv_nick).text = friend.nickName
            view.findViewById<Button>(R.id.friends_block__row_btn_select).run {
                // Tags the button with the server id, which rowSelectListener reads, and sets its
                // state from selectedIds, because recycled rows keep the previous friend's state.
                tag = friend.serverId
                isSelected = selectedIds.contains(friend.serverId)
                setOnClickListener(rowSelectListener)
            }
            return view
        }

        override fun getChildrenCount(groupPosition: Int) =
            outerActivity.visibleGroups.get(groupPosition).getItemCount()

        override fun getGroup(groupPosition: Int): Any {
            return outerActivity.visibleGroups.get(groupPosition)
        }

        override fun getGroupCount() = outerActivity.visibleGroups.size

        override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup) :View {
            val group = outerActivity.visibleGroups.get(groupPosition)
            val convertView = convertView ?: layoutInflater.inflate(R.layout.friends__1_lv_group_friend_list, parent, false)
            (convertView.findViewById<TextView>(R.id.friends__1_lv_group_title)).text = group.getTitle()
            return convertView
        }

        override fun hasStableIds() = false

        override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

        /**
         * Expands every group before notifying, so newly loaded groups show their rows at once.
         */
        override fun notifyDataSetChanged() {
            // expand all groups
            val groupCount = getGroupCount()
            for(groupIndex in 0 until groupCount) {
                if(!outerActivity._elvFriendList.isGroupExpanded(groupIndex)) {
                    outerActivity._elvFriendList.expandGroup(groupIndex)
                }
            }
            super.notifyDataSetChanged()
        }
    }
}
