/*
 * Resolves the room's friend and the user's own profile through FriendDao, and closes the activity
 * if either is missing. While resumed, it publishes activeRoomId, registers a handler for EVENTS,
 * marks the room read and loads the messages; onPause undoes the first two steps. Each change ends
 * in loadMessages, which rebuilds messageList day by day from MessageDao and selects the newest
 * message: a sent emoticon, a booking answer, a resend, or a sent/received event. Read receipts
 * (42) instead patch the matching messages in place and only notify the adapter.
 */
package kr.co.solrerio.android.solrerio.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import app.base.BaseActivity
import app.callback.TaskCallback
import app.chat.message.ChatPushQueueDao
import app.chat.message.ChatPushQueueVo
import app.chat.message.ChatRoomDao
import app.chat.message.Friend
import app.chat.message.FriendDao
import app.chat.message.MessageDao
import app.chat.message.MessageVo
import app.common2.HandlerRegistry
import app.download.BookingRequestTask
import java.lang.ref.WeakReference
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.service.MessengerService

/**
 * One chat room: the messages grouped by day, the emoticon / auto-text panel, booking answers,
 * resending and read receipts. Extras: "ChatRoomId" and, optionally, "ChatFriendId".
 */
class ChatRoomActivity : BaseActivity() {
    companion object {
        /** The room in front, or -1. PushHandler shows no notification for it. */
        var activeRoomId = -1
            /**
             * Set in onResumeSetup. onPause clears it only while it still holds this room's id, so
             * it never wipes a value another room activity has set.
             */
            private set

        // 40: sending failed, 41: message received, 42: read receipts received.
        private val EVENTS = intArrayOf(40, 41, 42)
    }

    /** The day groups the adapter shows. */
    val messageList = ArrayList<ChatMessage>()
    /**
     * Both profiles are non-null once onCreate gets past its check. The later methods rely on that
     * when they use myInfo!!.
     */
    var myInfo: Friend? = null
        private set
    var friendInfo: Friend? = null
        private set
    /**
     * Null when the friend has no image path, the path is empty, or decoding fails.
     */
    var profileBitmap: Bitmap? = null
        private set

    private var roomId = 0
    private var friendId = 0L
    private lateinit var listView: ExpandableListView
    private lateinit var adapter: ChatMessageListAdapter
    private lateinit var panelView: ViewGroup
    private val handler = Handler(Looper.getMainLooper()) { msg: Message ->
        if (msg.what == 17) onRegistryEvent(msg.obj)
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        roomId = intent.getIntExtra("ChatRoomId", 0)
        // A notification or the chat tab passes only the room, so its member is looked up.
        friendId = if (intent.hasExtra("ChatFriendId")) intent.getLongExtra("ChatFriendId", 0L)
            else ChatRoomDao().getFriendIdsInRoom(roomId).firstOrNull() as Long? ?: 0L
        val friendDao = FriendDao()
        myInfo = friendDao.myProfile
        friendInfo = friendDao.getFriendById(friendId)
        val friend = friendInfo
        // Finishing here returns before setContentView, so listView, adapter and panelView stay
        // uninitialised. onResumeSetup's isFinishing check is what keeps them from being touched.
        if (myInfo == null || friend == null) {
            finish()
            return
        }
        setContentView(R.layout.chat__room_activity)
        setTitleText(friend.nickName)
        profileBitmap = friend.profileImagePath?.takeIf { it.isNotEmpty() }?.let { BitmapFactory.decodeFile(it) }

        listView = findViewById(R.id.chat__room__lv_messages)
        // Returning true consumes group clicks, so the day headers cannot be collapsed.
        listView.setOnGroupClickListener { _, _, _, _ -> true }
        adapter = ChatMessageListAdapter(this, object : ChatMessageListAdapter.OnMessageButtonListener {
            // Button index 0 answers accept; any other index answers deny.
            override fun onButtonClick(msg: MessageVo, index: Int) = answerBooking(index == 0)
        })
        listView.setAdapter(adapter)

        panelView = findViewById(R.id.chat__room__vg_panel)
        val panel = EmoticonPanel(this, object : EmoticonPanel.EmoticonSelectListener {
            override fun onSelect(tab: EmoticonPanel.PopupTab, i: Int) {
                val type = if (tab == EmoticonPanel.PopupTab.EMOTICON) MessageTypes.MSG_BIG_EMOTICON else MessageTypes.MSG_AUTO_TEXT
                // The chosen emoticon or auto-text index i travels as the message's long
                // parameter. The panel is then closed and the list rebuilt so the new message
                // shows.
                ChatMessageSender.sendMessage(roomId, type, myInfo!!.serverId, friendId, i.toLong())
                panelView.visibility = View.GONE
                loadMessages()
            }
        })
        panelView.addView(panel.mainView)
        findViewById<View>(R.id.chat__room__btn_emoticon).setOnClickListener {
            panelView.visibility = if (panelView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    override fun onResumeSetup() {
        if (isFinishing) return
        activeRoomId = roomId
        HandlerRegistry.getInstance().register(EVENTS, handler)
        markRead()
        loadMessages()
    }

    override fun onPause() {
        super.onPause()
        if (activeRoomId == roomId) activeRoomId = -1
        HandlerRegistry.getInstance().unregister(EVENTS, handler)
    }

    private fun loadMessages() {
        messageList.clear()
        val dao = MessageDao()
        val days = dao.getSendDates(roomId)
        // Groups are built in the key order of the date map, one ChatMessage per day with that
        // day's messages.
        for (i in 0 until days.size()) {
            val day = days.keyAt(i)
            @Suppress("UNCHECKED_CAST")
            messageList.add(ChatMessage(day, dao.findRoomMessages(roomId, day) as ArrayList<MessageVo>))
        }
        adapter.notifyDataSetChanged()
        // Each group is expanded after the adapter is notified. The last child of the last group
        // is then selected, with expansion allowed, which brings the newest message into view.
        for (i in messageList.indices) listView.expandGroup(i)
        if (messageList.isNotEmpty()) {
            val last = messageList.size - 1
            listView.setSelectedChild(last, messageList[last].getItemCount() - 1, true)
        }
    }

    /**
     * The other side's unread messages become read; a receipt packet (one per room in the queue)
     * tells the sender which ones.
     */
    private fun markRead() {
        val myId = myInfo!!.serverId
        val dao = MessageDao()
        // A receipt is queued only when marking changed something. It is skipped if the queue
        // already holds one for this room, and it is sent only when the insert succeeds.
        // clearRoomChecks runs in every case.
        if (dao.markRoomResolved(roomId, myId)) {
            val queueDao = ChatPushQueueDao()
            val receipt = ChatPushQueueVo(MessageTypes.MSG_RECV_CHECK, roomId.toLong())
            if (!queueDao.existsByLongParamFlag(roomId.toLong()) && queueDao.insertQueue(receipt)) {
                MessengerService.sendPackets(arrayListOf(receipt))
            }
        }
        dao.clearRoomChecks(roomId, myId)
    }

    /** Queues a message whose sending failed once more. */
    fun resendMessage(msg: MessageVo) {
        val push = ChatPushQueueVo(msg.msgType, msg.messageId)
        // The && short-circuits: the queue insert and the send happen only if setChecked succeeds.
        // The list is reloaded whether or not they do.
        if (MessageDao().setChecked(msg.messageId, true) && ChatPushQueueDao().insertQueue(push)) {
            MessengerService.sendPackets(arrayListOf(push))
        }
        loadMessages()
    }

    private fun answerBooking(accept: Boolean) {
        val type = if (accept) BookingRequestTask.TYPE_ACCEPT else BookingRequestTask.TYPE_DENY
        BookingRequestTask(WeakReference<Context>(this), type, myInfo!!.serverId, friendId, object : TaskCallback {
            override fun onTaskFinished(task: AsyncTask<*, *, *>?, resultCode: Int) {
                // Only result code 1 counts as success. A finished activity sends no answer
                // message.
                if (resultCode != 1 || isFinishing) return
                val answer = if (accept) MessageTypes.MSG_BOOKING_ACCEPT else MessageTypes.MSG_BOOKING_DENIED
                ChatMessageSender.sendMessage(roomId, answer, myInfo!!.serverId, friendId)
                loadMessages()
            }
        }).executeTask()
    }

    private fun onRegistryEvent(msgObj: Any?) {
        // A message without ids is ignored. One message may carry several ids, and they are
        // handled in order.
        val ids = HandlerRegistry.getMessageIds(msgObj) ?: return
        val extras = HandlerRegistry.getMessageExtras(msgObj)
        for (id in ids) {
            when (id) {
                40 -> loadMessages()
                // A received message causes a reload only when the MessageVo in extras key 48
                // belongs to this room. It is marked read first, so the rebuilt list shows it as
                // read.
                41 -> if ((extras?.get(48) as? MessageVo)?.roomId == roomId) {
                    markRead()
                    loadMessages()
                }
                42 -> {
                    // The receipts carry the messages with their new check counts.
                    for (updated in extras?.get(49) as? List<*> ?: emptyList<Any>()) {
                        // Every entry with the same messageId, in every day group, is replaced by
                        // the updated object.
                        val vo = updated as MessageVo
                        for (group in messageList) {
                            for (i in 0 until group.getItemCount()) {
                                if (group.getItem(i).messageId == vo.messageId) group.setItem(i, vo)
                            }
                        }
                    }
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
}
