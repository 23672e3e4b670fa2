/*
 * Applies device push packets to the local chat data. New chat messages are deduplicated, attached
 * to a friend and a room, saved, broadcast through HandlerRegistry and possibly shown as a
 * notification. Read receipts update stored check counts and broadcast the changed messages.
 * dispatchPacket is the only public entry: it filters with isSupportedPacket, then routes types 1
 * to 3 and 0x101 to 0x105 to handleMessagePacket and 0xFF01 to handleReadReceipt. Both handlers
 * return unless the user session is valid and friends are activated, and the single instance comes
 * from getOrCreate.
 */
package kr.co.solrerio.android.solrerio.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.SparseArray
import androidx.core.app.NotificationCompat
import auth.UserSession
import chat.AutoText
import chat.Emoticon
import app.core.AppStateMonitor
import app.core.DeviceFeatures
import app.core.SyLog
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.chat.ChatRoomActivity
import kr.co.solrerio.android.solrerio.service.FriendSynchService
import kr.co.solrerio.android.solrerio.ui.IntroActivity
import app.chat.message.AppInfo
import app.chat.message.ChatRoomDao
import app.chat.message.Friend
import app.chat.message.FriendDao
import app.chat.message.MessageDao
import app.chat.message.MessageVo
import app.common2.HandlerRegistry
import app.common.AppPrefs
import app.common.PrefsHelper
import app.util.GeometryHelper

class PushHandler private constructor() {
    /**
     * Type 1 needs a non-blank body, and types 2 and 3 need subId to be a valid emoticon or
     * auto-text index. 0xFF01 and 0x101 to 0x105 pass unchecked, and any other type is rejected.
     */
    private fun isSupportedPacket(packet: PushPacket): Boolean {
        when (packet.packetType) {
            1 -> if (packet.stringBody.isNullOrBlank()) {
                return false
            }

            2 -> if (!Emoticon.isValidIndex(packet.subId.toInt())) {
                return false
            }

            3 -> if (!AutoText.isValidIndex(packet.subId.toInt())) {
                return false
            }

            0xFF01, 0x101, 0x102, 0x103, 0x104, 0x105 -> {}
            else -> return false
        }
        return true
    }

    /**
     * The steps run in order: duplicate check, ownership check, friend lookup or insert (a hidden
     * friend aborts), room lookup, save, broadcast and notification, and finally an optional
     * friend sync.
     */
    private fun handleMessagePacket(packet: PushPacket) {
        // 채팅 기능 활성화 상태에서만 처리한다.
        if (!UserSession.getInstance()
                .isUserDataValid || !AppInfo.load().isFriendsActivation
        ) {
            return
        }

        val senderId: Long = packet.senderId
        val receiverId: Long = packet.receiverId
        val sentTime: Long = packet.sentTime

        //
        // 메시지 중복 체크
        //
        val messageDao = MessageDao()
        // Duplicates are keyed by sender and send time, so two packets from one sender with the
        // same sentTime count as one message.
        if (messageDao.existsByFriendAndMsg(senderId, sentTime)) {
            if (AppConfig.isDebugMode) {
                SyLog.error("message duplicated(from:$senderId, sentTime:$sentTime")
            } else {
                SyLog.errorWithTag("OK_fcm", "message duplicated")
            }
            return
        }

        // 대상이 자신인지 체크한다.
        val myId = UserSession.getInstance().mbNo
        // isCheckTo holds when flag bit 2 is clear. In that case one end of the packet must be
        // this user, or the packet is dropped.
        if (packet.isCheckTo) {
            if (senderId != myId && receiverId != myId) {
                if (AppConfig.isDebugMode) {
                    SyLog.error("not mine(to:$receiverId, mine:$myId")
                } else {
                    SyLog.errorWithTag("OK_fcm", "not mine")
                }
                return
            }
        }

        // 대상 id 를 설정
        val targetId: Long
        // With myId 10 and check-to set: sender 20 and receiver 10 give finalToId 10 and targetId
        // 20. Sender 10 and receiver 20 give finalToId 20 and targetId 20. Without check-to,
        // finalToId is always myId.
        val finalToId: Long = if (packet.isCheckTo) receiverId else myId
        // A sender equal to the final receiver is rejected, which also drops a packet this user
        // addressed to themself.
        if (senderId == finalToId) {
            SyLog.errorWithTag("OK_fcm", "sender and receiver is same")
            return
        }
        targetId = if (senderId == myId) {
            // 상대가 to 아이디가 되어야한다.
            finalToId
        } else {
            // 상대가 보낸 사람이다.
            senderId
        }

        //
        // friend table 체크 & 갱신
        //
        val friendDao = FriendDao()
        val friend: Friend
        var needsFriendSync = false
        var fi = friendDao.getFriendById(targetId)
        if (fi == null) {
            fi = Friend(targetId)
            // For a newly inserted friend, needsFriendSync takes the insert result. For an existing
            // friend it is true only when type is 4.
            needsFriendSync = friendDao.insertEntity(fi)
        } else {
            // A hidden friend blocks the message only once AppConfig is initialized. Before that,
            // the message is still saved.
            if (AppConfig.isInitialized() && fi.isHidden) {
                SyLog.debug("blocked")
                // 차단된 상태
                return
            }

            // 세월이 추가된 상태
            needsFriendSync = fi.type == 4
        }
        friend = fi

        //
        // 룸 설정
        //
        val chatRoomDao = ChatRoomDao()
        val room = chatRoomDao.findOrCreateRoom(friend)

        //
        // 리시버 설정
        //
        val arReceivers = ArrayList<Long>()
        // bIsMine means the message is addressed to this user, and only then is a notification
        // considered. For a message sent by this user, the peer is the sole receiver.
        val bIsMine = finalToId == myId
        if (!bIsMine) {
            arReceivers.add(finalToId)
        }

        //
        // 메시지 객체 생성
        //
        val msg = MessageVo(room.roomId, senderId, bIsMine, arReceivers, packet)

        //
        // 보낸 사람의 닉네임을 채운다.
        //
        msg.setText(friendDao.getNickNamesByIds(senderId.toString()))

        //
        // 메시지 DB 에 저장
        //
        if (!messageDao.saveMessage(msg, myId)) {
            // On a failed save nothing is broadcast or shown. A friend row inserted above stays,
            // and the friend sync at the end can still run.
            SyLog.warn("create message fail")
        } else {
            // 핸들러에게 알려준다.
            val extras: SparseArray<Any> = SparseArray<Any>()
            extras.put(48, msg)
            // Listeners registered for event 41 receive the saved MessageVo under key 48.
            HandlerRegistry.getInstance().notifyOne(41, extras)

            // 현재 열려 있는 채팅방이 아닌 경우에만 푸시를 띄워준다.
            if (bIsMine && ChatRoomActivity.activeRoomId != room.getRoomId()) {
                val context = MyApplication.getAppContext()

                // 백그라운드 모드이면 bump 를 걸어준다.
                if (AppStateMonitor.isBackground()) {
                    // The badge count rises for every background incoming message outside the open
                    // room, even when chat notifications are turned off.
                    MyApplication.instance.incrementBadgeCount()
                }

                // 채팅 푸시 설정값 체크
                var showNotification = false
                if (AppPrefs.isChatNotificationEnabled(context)) {
                    showNotification = true
                }
                if (showNotification) {
                    val strProfilePath = friend.profileImagePath
                    val largeIcon: Bitmap? = if (!strProfilePath.isNullOrBlank()) {
                        val options: BitmapFactory.Options = BitmapFactory.Options()
                        // inSampleSize 2 decodes the profile image at half width and half height.
                        // decodeFile returns null for an unreadable file, and the default
                        // empty-profile drawable is used instead.
                        options.inSampleSize = 2
                        BitmapFactory.decodeFile(friend.profileImagePath, options)
                    } else {
                        null
                    }
                    val largeIconMat = largeIcon ?: BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.friends__iv_empty_profile_image
                    )

                    val strNotificationBody = msg.text

                    //
                    // Android 8.0 노티에서 추가된 컨셉 추가
                    // 추가하지 않으면 푸시가 와도 확인할 수 없다.
                    //
                    val channelId = "DefaultNotiCh1"
                    val notificationBuilder = NotificationCompat.Builder(context, channelId)
                        .setAutoCancel( /* Auto cancel */true)
                        .setContentTitle(friend.nickName)
                        .setTicker(strNotificationBody)
                        .setContentText(strNotificationBody)
                        .setLargeIcon(largeIconMat)
                        .setSmallIcon(R.mipmap.ic_launcher)
                    val roomId = room.getRoomId()
                    val intent = Intent(context, IntroActivity::class.java)
                    // Tapping opens IntroActivity with the room id under "NotificationChatRoom".
                    // The PendingIntent uses the same request code and flag as the system-push
                    // notification in FcmService.
                    intent.putExtra("NotificationChatRoom", roomId)

                    // PendingIntent 플래그를 구한다.
                    val pendingFlags =
                        GeometryHelper.withFlags(
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    val pendingIntent = PendingIntent.getActivity(
                        context, 0 /* Request code */,
                        intent,
                        pendingFlags
                    )
                    notificationBuilder.setContentIntent(pendingIntent)

                    // The last received room id is saved only when a notification is actually
                    // posted.
                    PrefsHelper.setLastRecvRoomId(roomId.toLong())

                    // 디폴트 컨피그를 지정할 수 있다.
                    // 사운드 / 진동
                    val notification = notificationBuilder.build()
                    notification.defaults =
                        notification.defaults or (Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)

                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The fixed ID 64 makes each chat notification replace the previous one, kept
                    // apart from system pushes, which use 65.
                    notificationManager.notify( /* ID of notification */64, notification)
                }
            }
        }

        //
        // android 8.0 미만 버전일때만 동기화를 시켜준다.
        //
        if (!DeviceFeatures.instance.isAndroid8OrLaterAlt()) {
            //
            // 친구 신청에 대한 세월일지 아닌지 확인한다.
            //
            if (needsFriendSync) {
                // This runs whether or not the message was saved, but only below Android 8 and
                // only for the needsFriendSync case.
                FriendSynchService.start(1, true /* 세월 */)
            }
        }
    }

    /**
     * Sender or receiver must be this user, whatever the check-to flag says. The ids in the body
     * are narrowed by getPendingIdsCsv, and when none remain nothing changes.
     */
    private fun handleReadReceipt(packet: PushPacket) {
        // 채팅 기능 활성화 상태에서만 처리한다.
        if (UserSession.getInstance().isUserDataValid && AppInfo.load().isFriendsActivation) {
            val senderId: Long = packet.senderId
            val receiverId: Long = packet.receiverId
            val msgRowId = packet.receiverId
            val strMessageIds = packet.stringBody

            // 대상이 자신인지 체크한다.
            val myId = UserSession.getInstance().mbNo
            if (senderId != myId && receiverId != myId) {
                if (AppConfig.isDebugMode) {
                    SyLog.error("not mine(to:$receiverId, mine:$myId")
                } else {
                    SyLog.errorWithTag("OK_fcm", "not mine")
                }
                return
            }

            //
            // 인식 플레그를 갱신한다.
            //
            val messageDao = MessageDao()

            //
            // messageId 를 가져오고 확인여부 플래그 값을 변경한다.
            //
            val strPendingMessageIds = messageDao.getPendingIdsCsv(msgRowId, strMessageIds)
            if (strPendingMessageIds.isNullOrBlank()) {
                SyLog.errorWithTag("OK_fcm", "empty message row id")
                return
            }
            // Receiver rows for the sender are deleted and check counts updated before the
            // messages are reloaded, so the broadcast list carries the new counts.
            messageDao.deleteByReceiverAndMessages(senderId, strPendingMessageIds)
            messageDao.updateCheckCounts(strPendingMessageIds)

            //
            // 변경된 메시지들을 가져온다.
            //
            val arMessages: ArrayList<MessageVo> = messageDao.findByIds(strPendingMessageIds) as ArrayList<MessageVo>

            //
            // messenger 로 알려줌
            //
            val extras: SparseArray<Any> = SparseArray<Any>()
            extras.put(49, arMessages)
            // The cast requires findByIds to return an ArrayList. Listeners of event 42 receive it
            // under key 49.
            HandlerRegistry.getInstance().notifyOne(42, extras)
        }
    }

    /**
     * Unsupported packets are logged and dropped. The when below needs no else branch because
     * isSupportedPacket has already limited the types.
     */
    fun dispatchPacket(packet: PushPacket) {
        if (!isSupportedPacket(packet)) {
            SyLog.debug("packet invalid type data")
            // 지원하지 않는 패킷 타입
            return
        }
        when (packet.packetType) {
            1, 2, 3 -> handleMessagePacket(packet)

            0xFF01 -> handleReadReceipt(packet)

            0x101, 0x102, 0x103, 0x104, 0x105 -> handleMessagePacket(packet)
        }
    }

    companion object {
        private lateinit var _instance: PushHandler

        /**
         * The lock is taken only while no instance exists. The second check inside it stops two
         * threads that both passed the first check from each creating an instance.
         */
        fun getOrCreate(): PushHandler {
            if (!::_instance.isInitialized) {
                synchronized(PushHandler::class.java) {
                    if (!::_instance.isInitialized) {
                        _instance = PushHandler()
                    }
                }
            }
            return _instance
        }
    }
}
