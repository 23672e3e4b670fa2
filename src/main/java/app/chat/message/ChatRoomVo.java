/*
 * Holds one chat room row together with transient last-message fields that only
 * ChatRoomDao.getRoomList fills from a join. getLastMessageText passes those fields to MessageVo
 * to build the preview line.
 */
package app.chat.message;

import android.text.TextUtils;

import app.common.FileStore;
import kotlin.Pair;

public class ChatRoomVo {

	public int roomId = 0;
	long friendId = 0;
	public String friendName = "";
	public String friendImageUrl = "";
	public String friendImagePath = "";
	long lastMsgId = 0;
	public long lastRecvDate = ChatRoomTable.NOT_RECV_DATE;
	public int newMsgCount = 0;
	long serverId = -1L;
	long createTime = -1L;
	long updateTime = -1L;
	
	// ==== transient ======
	public String displayName =""; // 메시지 전송자의 이름 ("나"이면 나의 이름으로 표시)
	int msgType = 1;
	long msgTypeSubId = -1L;
	public String textMessage = "";

	public String getLastMessageText(){
		return MessageVo.buildMessageText(
				displayName, msgType, msgTypeSubId, textMessage);

	}
	
	public int getRoomId() {
		return roomId;
	}
	
	public ChatRoomVo() {
	}

	/**
	 * A room built from a friend starts with no received message and no unread count;
	 * ChatRoomDao.findOrCreateRoom inserts it in this state.
	 */
	public ChatRoomVo(Friend friend) {
		this();
		copyFromFriend(friend);
		lastRecvDate = ChatRoomTable.NOT_RECV_DATE;
		newMsgCount = 0;
	}

	/**
	 * Returns the stored path if there is one. Otherwise it builds a path from friendId and the
	 * image URL through FileStore and caches it in the field, in memory only. When both the path
	 * and the URL are empty, the result stays empty.
	 */
	public String getFriendImagePath(){
		if(!TextUtils.isEmpty(friendImagePath))return friendImagePath;
		if(!TextUtils.isEmpty(friendImageUrl)){
			Pair<Boolean, String> pair = 
					FileStore.INSTANCE.buildProfileImagePath(friendId, friendImageUrl, true);
			friendImagePath = pair.getSecond();
		}
		return friendImagePath;
	}
	
	public void copyFromFriend(Friend friend){
		friendId = friend.getServerId();
		friendName = friend.getNickName();
		friendImageUrl = friend.profileImageUrl;
		friendImagePath = friend.getProfileImagePath();		
	}
	
	@Override
	public String toString() {
		return "ChatRoomVo [" +
				"_id=" + roomId + 
				"," + ChatRoomTable.COL_NAME_FRIEND_ID + "=" + friendId + 
				"," + ChatRoomTable.COL_NAME_FRIEND_NAME + "=" + friendName +
				"," + ChatRoomTable.COL_NAME_FRIEND_IMAGE_URL + "=" + friendImageUrl +
				"," + ChatRoomTable.COL_NAME_FRIEND_IMAGE_PATH + "=" + friendImagePath +
				"," + ChatRoomTable.COL_NAME_LAST_MESSAGE_ID + "=" + lastMsgId +
				"," + "msg_type" + "=" + msgType +
				"," + "msg_type_sub_id" + "=" + msgTypeSubId +
				"," + "text_message" + "=" + textMessage +
			"]";
	}
}
