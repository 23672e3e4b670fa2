/*
 * Stores outgoing chat and booking messages locally, then hands them to MessengerService for
 * delivery. Three methods (booking cancel, booking invite and generic send) follow one pattern.
 * Each saves the MessageVo and queues a ChatPushQueueVo inside one DbManager transaction. The
 * queued packets are passed to MessengerService.sendPackets only after endTransaction.
 * sendCancelPush skips the database and the queue, and posts a push directly over HTTP.
 */
package kr.co.solrerio.android.solrerio.chat

import app.chat.message.ChatPushQueueDao
import app.chat.message.ChatPushQueueVo
import app.chat.message.ChatRoomDao
import app.chat.message.DbManager
import app.chat.message.Friend
import app.chat.message.FriendDao
import app.chat.message.MessageDao
import app.chat.message.MessageVo
import app.util.HttpRequest
import kr.co.solrerio.android.solrerio.ReleaseConfig
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.push.PushPacket
import kr.co.solrerio.android.solrerio.service.MessengerService
import kr.co.solrerio.android.solrerio.web.WebUrls
import org.json.JSONArray
import java.util.Date

abstract class ChatMessageSender {
    companion object {

        /**
         * 부킹취소 메시지를 저장하고 상대방에게 전송합니다.
         *
         * @param friendId 상대방 아이디
         */
        fun sendBookingCancel(friendId: Long) {
            val packets = ArrayList<ChatPushQueueVo>()
            // Without a database instance the cancel is dropped silently; nothing is saved or
            // sent.
            val instance = DbManager.getInstance() ?: return
            instance.beginTransaction()
            try {
                val messageDao = MessageDao()
                val friendDao = FriendDao()
                val owner = friendDao.myProfile
                // These lookups run inside the transaction, so an exception here is caught below
                // and nothing is sent.
                val cancelTarget = friendDao.getFriendById(friendId)

                val roomDao = ChatRoomDao()
                val room = roomDao.findOrCreateRoom(cancelTarget)

                val users = ArrayList<Long>()
                users.add(cancelTarget.serverId)

                val msg = MessageVo(room.roomId, owner.serverId, users, MessageTypes.MSG_BOOKING_CANCEL, 0, "")
                val messageSaved = messageDao.saveMessage(msg, owner.serverId)
                // A push is queued only for a saved message, and the queue insert must also
                // succeed before the packet is collected.
                if (messageSaved) {
                    val pushDao = ChatPushQueueDao()
                    val push = ChatPushQueueVo(msg.msgType, msg.messageId)
                    if (pushDao.insertQueue(push)) {
                        packets.add(push)
                    }
                }
                // The transaction is committed even when saving or queuing returned false; in that
                // case packets is empty and nothing is sent.
                instance.setTransactionSuccessful()
            } catch (e: Exception) {
                // Any packet collected before the failure is discarded, because its rows are
                // rolled back and must not be delivered.
                packets.clear()
                e.printStackTrace()
            } finally {
                instance.endTransaction()
            }
            // Sending happens after the transaction has ended, so delivery only sees committed
            // queue rows.
            if (packets.size > 0) {
                MessengerService.sendPackets(packets)
            }
        }

        /**
         * 부킹취소 푸시를 보냅니다.
         *
         * @param senderId 보낸사람
         * @param receiverId 받는사람
         */
        fun sendCancelPush(senderId: Long, receiverId: Long) {
            // Builds one booking-cancel packet and posts it to the push URL, bypassing the local
            // message store.
            val testMode: Boolean = ReleaseConfig.isTestMode
            // In test mode the two ids swap roles, so the push comes back to this user, as
            // MessengerService does in test mode.
            val sender = if (testMode) receiverId else senderId
            val receiver = if (testMode) senderId else receiverId
            val now = Date().time
            val packet = PushPacket(sender, receiver, now)
            packet.setContent(MessageTypes.MSG_BOOKING_CANCEL, 0, "")
            val json = packet.toJson()
            // If the packet cannot be serialized, no request is made.
            if (json != null) {
                val jsonString = json.toString()
                val url = WebUrls.getPageUrl(R.string.url_svc__kakao_v2_push_send).url
                // The non-null assertion throws if the page URL could not be resolved.
                val http = HttpRequest(url!!, HttpRequest.RequestParams().let {
                    // uuids holds a JSON array string with the single receiver id; for example,
                    // receiver 42 gives ["42"].
                    val uuids = JSONArray().let {
                        it.put(receiver.toString())
                        it.toString()
                    }
                    it.put("uuids", uuids)
                    it.put("push_message", jsonString)
                    it
                })
                http.send()
            }
        }

        /**
         * 부킹신청 메시지를 저장하고 상대방에게 전송합니다.
         *
         * @param otherFriendInfo 상대방 정보
         * @return Boolean 보내는데 성공했는지여부
         */
        fun sendBookingInvite(otherFriendInfo: Friend): Boolean {
            val messageDao = MessageDao()
            // The room and profile lookups run before and outside the transaction, so an exception
            // here escapes to the caller.
            val room = ChatRoomDao().findOrCreateRoom(otherFriendInfo)
            val owner = FriendDao().myProfile

            val users = ArrayList<Long>()
            users.add(otherFriendInfo.serverId)
            val msg = MessageVo(room.roomId, owner.serverId, users, MessageTypes.MSG_BOOKING_INVITE, 0, "")

            var resultSuccess = false
            val packets = ArrayList<ChatPushQueueVo>()
            // A missing database instance leaves resultSuccess false, and the method returns false
            // without sending.
            val instance = DbManager.getInstance()
            if (instance != null) {
                instance.beginTransaction()
                // The result is true whenever no exception occurred, even when nothing was saved
                // or queued; sendPackets then receives an empty list.
                resultSuccess = try {
                    val pushDao = ChatPushQueueDao()
                    val messageSaved = messageDao.saveMessage(msg, owner.serverId)
                    if (messageSaved) {
                        val push = ChatPushQueueVo(msg.msgType, msg.messageId)
                        if (pushDao.insertQueue(push)) {
                            packets.add(push)
                        }
                    }
                    instance.setTransactionSuccessful()
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                } finally {
                    instance.endTransaction()
                }
            }
            if (resultSuccess) {
                MessengerService.sendPackets(packets)
            }
            return resultSuccess
        }

        /**
         * sendMessage
         *
         * @param roomId 방번호
         * @param msgType 메세지타입
         * @param ownerId 주인아이디
         * @param otherFriendId 상대방 아이디
         * @param msgTypeSubId 이모티콘 / 자동응답 번호
         * @return 전송된 메시지, 실패하면 null
         */
        fun sendMessage(roomId: Int, msgType: Int, ownerId: Long, otherFriendId: Long, msgTypeSubId: Long = 0): MessageVo? {
            val users = ArrayList<Long>()
            users.add(otherFriendId)
            val msg = MessageVo(roomId, ownerId, users, msgType, msgTypeSubId, "")
            val packets = ArrayList<ChatPushQueueVo>()
            // Returns null at once when there is no database, before anything is written.
            val instance: DbManager = DbManager.getInstance() ?: return null
            instance.beginTransaction()
            try {
                val messageDao = MessageDao()
                val pushDao = ChatPushQueueDao()
                val messageSaved = messageDao.saveMessage(msg, ownerId)
                if (messageSaved) {
                    val push = ChatPushQueueVo(msg.msgType, msg.messageId)
                    if (pushDao.insertQueue(push)) {
                        packets.add(push)
                    }
                }
                instance.setTransactionSuccessful()
            } catch (e: Exception) {
                packets.clear()
                e.printStackTrace()
            } finally {
                instance.endTransaction()
            }
            // The message is returned only when its push was queued. A failed save, a failed queue
            // insert and an exception all yield null.
            return if (packets.size > 0) {
                MessengerService.sendPackets(packets)
                msg
            } else null
        }
    }
}
