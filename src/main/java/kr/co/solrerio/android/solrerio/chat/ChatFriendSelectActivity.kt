/*
 * Shows the user's friends in a grouped list that stays fully expanded, with a keyword search box,
 * and opens a chat room with the tapped friend before closing. Two lists back the screen: the full
 * friend list and the search results. updateList points currentList at one of them by list mode,
 * optionally refills it through loadFriends, and has the adapter redraw from it. Mode changes go
 * through setListMode, which also swaps the search box's hint, cancel button and text watcher.
 * While resumed, a handler registered for ids 34 and 35 marks the data stale on a refresh message
 * and resumes again to reload; onPause cancels image downloads and unregisters.
 */
package kr.co.solrerio.android.solrerio.chat

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import java.lang.ref.WeakReference

import app.base.BaseActivity
import app.chat.message.AppInfo
import app.chat.message.ChatRoomDao
import app.chat.message.Friend
import app.chat.message.FriendDao
import app.common2.HandlerRegistry
import app.core.ColorResolver
import app.core.SyLog
import app.download.FileDownloader
import app.geometry.ItemGroup
import auth.UserSession

import kr.co.solrerio.android.solrerio.R

class ChatFriendSelectActivity : BaseActivity() {

    private lateinit var _etSearch: EditText
    private lateinit var _btnSearchCancel: Button
    private lateinit var _lvFriendList: ExpandableListView
    private lateinit var _friendListAdapter: FriendListAdapter

    /**
     * Created in onCreate once the adapter exists; onPause and getChildView reach it only through
     * null checks.
     */
    private var imageLoader: FileDownloader? = null

    private var listMode = 0 // see setListMode, LIST_MODE_NORMAL, LIST_MODE_SEARCH_OPEN

    // 리스트의 출력을 위해 시작된 아답터는 해당 리스트만 그대로 사용해야만 한다.
    private var currentList: ArrayList<ItemGroup>? = null	// 여기에 현재 사용될 리스트를 저장해 사용
    /**
     * Starts true and is passed to updateList on resume as the reload switch; it is cleared only
     * once friendList holds at least one group, so an empty load is retried on every resume.
     */
    private var needsReload = true
    private val friendList = ArrayList<ItemGroup>()	// 친구 목록
    /**
     * Filled only in search mode and cleared whenever updateList runs in normal mode.
     */
    private val searchResultList = ArrayList<ItemGroup>() // 친구 검색 결과

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Touches only fields, so it can run before setContentView and before any view lookup.
        resetState()

        setContentView(R.layout.friends__1_fm_friend_list)

        setTitleResId(R.string.top_title__friends_chat_select_target)

        _etSearch = findViewById<View>(R.id.common__keyword_search__et_keyword) as EditText
        // Touching the box enters search mode (1 is LIST_MODE_SEARCH_OPEN); returning false leaves
        // the touch unconsumed, so the box still takes focus.
        _etSearch.setOnTouchListener{_, _ ->
            setListMode(1)
            false
        }

        _etSearch.setOnEditorActionListener { _, actionId, _ ->
            if ((actionId and 0x000000ff) > 0) {
                hideKeyboard(false)
            }
            updateList(false)
            true
        }

        _btnSearchCancel= findViewById<View>(R.id.common__keyword_search__btn_search_cancel) as Button
        _btnSearchCancel.setOnClickListener { setListMode(0) }

        _lvFriendList = findViewById<View>(R.id.friends_fm__fm_friend_list__lv_friend_list) as ExpandableListView
        _lvFriendList.setGroupIndicator(null)
        // Returning true consumes group clicks, so tapping a header never collapses its group.
        _lvFriendList.setOnGroupClickListener { _, _, _, _ ->
            // do nothing
            true
        }

        _lvFriendList.setOnChildClickListener(childClickListener)
        _friendListAdapter = FriendListAdapter()
        // The downloader is built with the adapter, so the adapter has to be created first.
        imageLoader = FileDownloader(_friendListAdapter)

        _lvFriendList.setAdapter(_friendListAdapter)
    }


    override fun onResumeSetup() {
        // Paired with the unregister in onPause using the same ids, so messages reach the handler
        // only between resume and pause.
        HandlerRegistry.getInstance().register(intArrayOf(34, 35), activityHandler)

        updateSearchView()
        // needsReload decides whether loadFriends runs; otherwise the adapter just redraws the
        // lists already in memory.
        updateList(needsReload)

        if(friendList.size>0) needsReload = false
    }


    override fun onPause() {
        super.onPause()
        // Pending profile image downloads are cancelled so they do not continue while the screen
        // is paused.
        if(imageLoader!=null) imageLoader!!.cancelDownload()
        HandlerRegistry.getInstance().unregister(intArrayOf(34, 35), activityHandler)
    }

    /**
     * Attached only in search mode by updateSearchView; each edit reloads, so every keystroke runs
     * a new search through loadFriends.
     */
    private val searchTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            updateList(true)
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * **********************************************************<br></br> 친구 리스트 어댑터 <br></br>
     */
    private inner class FriendListAdapter : BaseExpandableListAdapter() {
        /**
         * Held weakly so the adapter does not keep the activity itself; the getter below throws if
         * the activity has been collected.
         */
        private val activityRef = WeakReference<ChatFriendSelectActivity>(this@ChatFriendSelectActivity)

        private val activity: ChatFriendSelectActivity
            get() = activityRef.get()!!

        /** 그룹과 그룹 Child 처리 */
        override fun getGroupCount(): Int {
            // Every adapter method reads the list updateList last selected; resetState sets it in
            // onCreate before the adapter is attached, so the !! holds from the first draw.
            return currentList!!.size
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return currentList!![groupPosition].getItemCount()
        }

        override fun getGroup(groupPosition: Int): Any {
            return currentList!![groupPosition]
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any? {
            return currentList!![groupPosition].getItem(childPosition)
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            // Packs both positions into one id, e.g. group 2, child 7 gives 200007; ids stay
            // distinct while a group has fewer than 100000 children.
            return (groupPosition * 100000 + childPosition).toLong()
        }

        /**
         * Ids come from positions, which shift whenever the lists are reloaded, so they are not
         * stable.
         */
        override fun hasStableIds(): Boolean {
            return false
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            // A recycled header is reused as is; only a missing one is inflated.
            if (convertView == null) {
                val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.friends__1_lv_group_friend_list, parent, false)
            }

            val group = currentList!![groupPosition] as ItemGroup
            val tv: TextView? = convertView?.findViewById<View>(R.id.friends__1_lv_group_title) as TextView?
            if (tv != null) {
                tv.setText(group.getTitle())
            }
            return convertView!!
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val context = activity
            val viewHolder: ViewHolder

            // A new row is inflated once, its child views are cached in a ViewHolder stored as the
            // tag, the talk button is hidden, and background and profile mask are applied;
            // recycled rows take all of this from the tag.
            if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.friends__1_lv_row_friend, parent, false)
                viewHolder = ViewHolder()
                viewHolder.vgImageMask = convertView.findViewById<FrameLayout>(R.id.friends__1_iv_row_image_mask)
                viewHolder.ivPersonImage = convertView.findViewById<ImageView>(R.id.friends__1_iv_row_image)
                viewHolder.tvPersonName = convertView.findViewById<TextView>(R.id.friends__1_tv_row_name)
                viewHolder.btnTalk = convertView.findViewById<Button>(R.id.friends__1_btn_talk)
                viewHolder.btnTalk.setVisibility(View.GONE)

                val renderer = ColorResolver
                convertView.setBackgroundColor(renderer.getColor3(context, R.color.friends__friend_list__friends_bg))
                viewHolder.vgImageMask.setForeground(renderer.getDrawable3(context, R.drawable.friends__profile_mask_normal))

                convertView.tag = viewHolder
            } else {
                viewHolder = convertView.tag as ViewHolder
            }

            val friend = currentList!![groupPosition].getItem(childPosition) as Friend

            // 프로파일 이미지 그리기 (Lazy)
            viewHolder.ivPersonImage.setImageResource(R.drawable.friends__iv_empty_profile_image)

            // The placeholder set above covers recycled rows; a real image is tried only when both
            // URL and local path are non-empty, so a URL with no path keeps the placeholder.
            if (friend.profileImageUrl != null && friend.profileImageUrl!!.length > 0) {
                if (friend.profileImagePath != null && friend.profileImagePath!!.length > 0) {
                    val options = BitmapFactory.Options()
                    // A sample size of 2 halves width and height, e.g. a 400x400 file decodes to
                    // 200x200, a quarter of the pixels.
                    options.inSampleSize = 2
                    val bitmap = BitmapFactory.decodeFile(friend.profileImagePath, options)

                    // decodeFile gives null when the file at the path cannot be decoded, and only
                    // then is a download queued.
                    if (bitmap != null) {
                        viewHolder.ivPersonImage.setImageBitmap(bitmap)
                    } else {
                        // 이미지 등록 정보 및 다운로드 명령 추가 (리스트 표시 전용)
                        val imageUrl = friend.getProfileImageUrl()
                        // The tag holds the URL last queued for this row; asking for that same URL
                        // again first removes it from the loader before download queues it anew.
                        if (viewHolder.ivPersonImage.tag != null) {
                            if ((viewHolder.ivPersonImage.tag as String) == imageUrl) {
                                val imageLoader = this@ChatFriendSelectActivity.imageLoader
                                imageLoader?.removeUrl(imageUrl)
                            }
                        }
                        viewHolder.ivPersonImage.tag = imageUrl

                        val imageLoader = this@ChatFriendSelectActivity.imageLoader
                        imageLoader?.download(friend.getProfileImageUrl(), friend.getProfileImagePath())
                    }
                }
            }

            // 이름 그리기
            viewHolder.tvPersonName.text = friend.getNickName()

            return convertView!!
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

        /**
         * Expands each group before notifying, so after every reload all groups show their
         * children.
         */
        override fun notifyDataSetChanged() {
            // 확장 가능이면 모두 확장
            val groupCount = getGroupCount()
            for (i in 0 until groupCount) {
                if (!_lvFriendList.isGroupExpanded(i)) {
                    _lvFriendList.expandGroup(i)
                }
            }

            super.notifyDataSetChanged()
        }

        private inner class ViewHolder {
            lateinit var vgImageMask: FrameLayout
            lateinit var ivPersonImage: ImageView
            lateinit var tvPersonName: TextView
            lateinit var btnTalk: Button
        }

    }

    private fun setListMode(mode: Int) {
        // Same-mode calls only log and return, so repeated touches on the box do not redo the view
        // and list updates.
        if (listMode == mode) {
            SyLog.debug("same list mode:" + mode)
            return
        }

        listMode = mode
        updateSearchView()

        // Returning to normal mode shows the kept friendList without reloading; entering search
        // mode reloads, which with an empty keyword copies friendList into the results.
        if (listMode == LIST_MODE_NORMAL) {
            updateList(false)
        } else {
            updateList(true)
        }
    }

    private val childClickListener = ExpandableListView.OnChildClickListener{
        parent, v, groupPosition, childPosition, id ->
        val group = currentList!![groupPosition] as ItemGroup
        val friend = group.getItem(childPosition) as Friend
        openChatAndFinish(friend)
        true
    }

    /**
     * One instance is used for both register and unregister, so onPause removes the same object
     * that was added.
     */
    private val activityHandler = ActivityHandler(this)

    private fun openChatAndFinish(talkTarget: Friend) {
        // The chat opens before finish, so backing out of the chat room skips this selection
        // screen.
        startChatRoom(talkTarget)
        finish()
    }


    /**
     * A nested class holding the activity weakly, so queued messages do not keep a finished
     * activity alive.
     */
    private class ActivityHandler(activity: ChatFriendSelectActivity) : Handler() {
        private val activityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activityRef.get()
            activity?.onMessageReceived(msg)
        }
    }

    fun onMessageReceived(msg: Message) {
        when (msg.what) {
            17 // refresh screen data
            -> {
                // The !! throws if no ids can be read from msg.obj.
                val msgIds = HandlerRegistry.getMessageIds(msg.obj)!!
                var found = false
                // The loop stops at the first 34 or 35; the reload check below reads needsReload,
                // so a flag still true from an earlier empty load also triggers it.
                for (i in msgIds) {
                    if (i == 34 || i == 35) {
                        needsReload = true
                        found = true
                    }
                    if (found) break
                }
                // Reloads only while resumed and only when the ids include 34 or 35; otherwise the
                // flag waits for the next resume.
                if (this.isResumed && needsReload) onResume()
            }
        }
    }

    /**
     * clearKeyword true also empties the box, which the text watcher sees if it is attached at
     * that moment.
     */
    protected fun hideKeyboard(clearKeyword: Boolean) {
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(_etSearch.windowToken, 0)
        _etSearch.clearFocus()
        if (clearKeyword) _etSearch.text.clear()
    }

    private fun updateList(loadData: Boolean) {
        // The list is chosen before loading because loadFriends fills currentList; normal mode
        // also drops stale search results.
        if (listMode == LIST_MODE_NORMAL) {
            searchResultList.clear()
            currentList = friendList
        } else {
            currentList = searchResultList
        }

        if (loadData) loadFriends()

        // Goes through the adapter's override, which expands every group first.
        _friendListAdapter.notifyDataSetChanged()
    }

    private fun updateSearchView() {
        // Runs before the watcher is swapped, so leaving search mode with a non-empty keyword
        // clears it while the watcher is still attached, and that watcher reloads the list.
        hideKeyboard(true)

        if (listMode == LIST_MODE_NORMAL) {
            _btnSearchCancel.setVisibility(View.GONE)
            _etSearch.setHint(R.string.freinds__friend_list__et_search_hint)
            _etSearch.removeTextChangedListener(searchTextWatcher)
        } else {
            _btnSearchCancel.setVisibility(View.VISIBLE)
            _etSearch.setHint("")
            // Removing before adding keeps a single watcher attached even when search mode is set
            // up again.
            _etSearch.removeTextChangedListener(searchTextWatcher)
            _etSearch.addTextChangedListener(searchTextWatcher)
        }
    }

    // 친구 목록을 불러와 현재 리스트에 채운다.
    private fun loadFriends() {
        // The selected list is cleared first, so neither a failed precondition nor a new search
        // leaves earlier rows in it.
        currentList?.clear()

        var friendsDownloadOK = false

        // Friends load only with valid user data and app info whose friends activation is on;
        // otherwise the cause is logged and both lists are emptied below.
        if (UserSession.getInstance().isUserDataValid) {
            val appInfo = AppInfo.load()
            if (appInfo != null && appInfo.isFriendsActivation) {
                friendsDownloadOK = true
            } else {
                if (appInfo == null) {
                    SyLog.warn("app info empty")
                } else if (!appInfo.isFriendsActivation) {
                    SyLog.warn("friends inactivation")
                }

            }
        } else {
            SyLog.warn("logoff state")
        }

        if (friendsDownloadOK) {
            val friendDao = FriendDao()
            val keyword = _etSearch.text.toString()

            // 검색 모드에서 검색어가 비어 있으면 메모리에 유지된 친구 목록을 그대로 보여준다.
            if (listMode == LIST_MODE_SEARCH_OPEN && keyword.isEmpty()) {
                searchResultList.addAll(friendList)
                return
            }

            // Fetches grouped friends filtered by the text currently in the search box and appends
            // them to the selected list.
            val fList = friendDao.getGroupedFriends(intArrayOf(1), false, keyword)

            currentList?.addAll(fList as List<ItemGroup>)
        } else {
            // Clears both lists, not only currentList, so neither mode shows friends once the
            // preconditions fail.
            friendList.clear()
            searchResultList.clear()
        }
    }

    private fun startChatRoom(talkTarget: Friend) {
        val chatRoomDao = ChatRoomDao()
        // findOrCreateRoom supplies a room whether or not one existed; its id and the friend's
        // server id go to the chat screen as the ChatRoomId and ChatFriendId extras.
        val chatRoom = chatRoomDao.findOrCreateRoom(talkTarget)

        val intent = Intent(this@ChatFriendSelectActivity, ChatRoomActivity::class.java)
        intent.putExtra("ChatRoomId", chatRoom.roomId)
        intent.putExtra("ChatFriendId", talkTarget.serverId)
        startActivity(intent)
    }

    private fun resetState() {
        listMode = LIST_MODE_NORMAL
        // currentList must point at a list before the adapter is attached, since every adapter
        // method dereferences it with !!.
        currentList = friendList

        friendList.clear()
        searchResultList.clear()

        needsReload = true
    }

    companion object {
        /**
         * The values listMode takes; the touch and cancel listeners pass the literals 1 and 0.
         */
        private const val LIST_MODE_NORMAL = 0
        private const val LIST_MODE_SEARCH_OPEN = 1
    }

}
