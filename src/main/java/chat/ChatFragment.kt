/*
 * Lists the locally stored chat rooms in a ListView and opens a room, or the friend picker, on
 * tap. The list is read once each time hide() runs after show(). While loaded, a main-thread
 * handler registered with HandlerRegistry for EVENTS reloads it on each message whose what is 17.
 * show() unregisters that handler, so events refresh the list only between a hide() and the next
 * show(). Rooms are read only while loginState is 0; in any other state the list is emptied and
 * the empty text is hidden.
 */
package chat

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.chat.message.ChatRoomDao
import app.chat.message.ChatRoomVo
import app.common2.HandlerRegistry
import app.friends.FriendsInitializerFragment
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.chat.ChatFriendSelectActivity
import kr.co.solrerio.android.solrerio.chat.ChatRoomActivity

/**
 * Chat tab: the rooms with messages, newest first. The friends overlay covers it while logged out
 * or before friends are activated.
 */
class ChatFragment : FriendsInitializerFragment() {
    private lateinit var roomListView: ListView
    private lateinit var emptyView: TextView
    /**
     * The adapter and the click listener both index this one list by position, so reloadRooms
     * refills it in place and then notifies the adapter.
     */
    private val rooms = ArrayList<ChatRoomVo>()
    private val adapter = RoomAdapter()
    private var isLoaded = false
    /**
     * Only what 17 triggers a reload, and only while the fragment is resumed; a message arriving
     * at any other time is dropped, not deferred.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg: Message ->
        if (msg.what == 17 && isResumed) reloadRooms()
        true
    }

    /**
     * Item clicks pass the adapter position straight into rooms, which works because the adapter
     * counts and reads that same list.
     */
    override fun createFriendsView(inflater: LayoutInflater, container: ViewGroup?): ViewGroup {
        val root = inflater.inflate(R.layout.chat__list_fm, container, false) as ViewGroup
        emptyView = root.findViewById(R.id.chat_fm__tv_empty)
        roomListView = root.findViewById(R.id.chat_fm__lv_rooms)
        roomListView.adapter = adapter
        roomListView.setOnItemClickListener { _, _, position, _ -> openRoom(rooms[position]) }
        root.findViewById<View>(R.id.chat_fm__btn_new_chat).setOnClickListener {
            startActivity(Intent(context, ChatFriendSelectActivity::class.java))
        }
        return root
    }

    /**
     * Called when the tab becomes visible (see CachedViewFragment), and again on every frame of a
     * page scroll; isLoaded, cleared by show(), keeps it to one load, as in HomeFragment.
     */
    override fun hide() {
        super.hide()
        if (isLoaded) return
        isLoaded = true
        // Registration happens only on the load that flips isLoaded, and show() unregisters before
        // isLoaded can flip again, so this fragment never registers the handler twice in a row.
        HandlerRegistry.getInstance().register(EVENTS, handler)
        reloadRooms()
    }

    override fun show() {
        super.show()
        isLoaded = false
        HandlerRegistry.getInstance().unregister(EVENTS, handler)
    }

    private fun reloadRooms() {
        rooms.clear()
        // The DAO is read only for loginState 0. Any other value leaves rooms empty and keeps
        // emptyView hidden.
        if (loginState == 0) {
            @Suppress("UNCHECKED_CAST")
            rooms.addAll(ChatRoomDao().roomList as List<ChatRoomVo>)
        }
        adapter.notifyDataSetChanged()
        emptyView.visibility = if (loginState == 0 && rooms.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openRoom(room: ChatRoomVo) {
        startActivity(Intent(context, ChatRoomActivity::class.java).putExtra("ChatRoomId", room.roomId))
    }

    private inner class RoomAdapter : BaseAdapter() {
        override fun getCount() = rooms.size
        override fun getItem(position: Int) = rooms[position]
        /**
         * The row id is the room id widened to Long.
         */
        override fun getItemId(position: Int) = rooms[position].roomId.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Rows are recycled through convertView. Every field, including the count's visibility
            // and the image, is set on each call, so a reused row keeps nothing from its previous
            // room.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.chat__list_lv_row_room, parent, false)
            val room = rooms[position]
            view.findViewById<TextView>(R.id.chat_fm__tv_row_name).text = room.friendName
            view.findViewById<TextView>(R.id.chat_fm__tv_row_message).text = room.lastMessageText
            view.findViewById<TextView>(R.id.chat_fm__tv_row_date).text =
                DateUtils.getRelativeTimeSpanString(room.lastRecvDate)
            view.findViewById<TextView>(R.id.chat_fm__tv_row_count).apply {
                text = room.newMsgCount.toString()
                visibility = if (room.newMsgCount > 0) View.VISIBLE else View.GONE
            }
            // The profile file is decoded on the UI thread on every getView. An empty path, or a
            // decode that returns null, falls back to the placeholder drawable.
            val bitmap = room.getFriendImagePath().takeIf { it.isNotEmpty() }?.let { BitmapFactory.decodeFile(it) }
            val imageView = view.findViewById<ImageView>(R.id.chat_fm__iv_row_image)
            if (bitmap != null) imageView.setImageBitmap(bitmap)
            else imageView.setImageResource(R.drawable.friends__iv_empty_profile_image)
            return view
        }
    }

    companion object {
        // 38: friends blocked (rooms removed), 40: sending failed, 41: message received.
        private val EVENTS = intArrayOf(38, 40, 41)
    }
}
