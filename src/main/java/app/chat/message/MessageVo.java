/*
 * Holds one chat message in memory: room, sender, message type with sub-id and extra text, send
 * status, recipient list and timestamps. The constructors take the content from explicit type
 * fields, plain text or a push packet, and each one stamps the date through setDate. getText and
 * getDisplayText turn the type into text for display. For booking types 257–261 they format in the
 * sender's nickname, which loadText fetches from FriendDao on first use and caches in text.
 */
package app.chat.message;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.core.UiHelper;
import chat.AutoText;
import chat.Emoticon;
import kr.co.solrerio.android.solrerio.MyApplication;
import kr.co.solrerio.android.solrerio.R;
import kr.co.solrerio.android.solrerio.chat.ChatMessage;
import kr.co.solrerio.android.solrerio.push.PushPacket;

/**
 * 메시지 SV
 */
public class MessageVo {
	// 바인딩 정보
	int roomId = 0;
	long userId = 0;
	long messageId = 0;
	long dateMillis = 0;
	int msgType = 1;
	long msgTypeSubId = -1;
	String extraText = "";
	Date dayDate = null;
	Date dateTime = null;
	// 조회
	private String text = "";
	List users;
	int listSize = 0;

	boolean loaded = false;

	/**
	 * Defaults to 2; the plain-text and push constructors set 0 under their own visibility rules.
	 */
	int sendStatus = 2;

	public static ChatMessage createEmptyChat(int roomId, long userId, Context context) {
		ChatMessage message;
		Date now = new Date();
		long millis = now.getTime();
		ArrayList<MessageVo> messages = new ArrayList<>();
		// Only the current time and an empty message list go into the ChatMessage; the other
		// arguments do not affect it.
		message = new ChatMessage(millis, messages);
		return message;
	}

	// 257~261: 예약 관련 메시지
	public static String buildMessageText(String name, int msgType, long msgTypeSubId, String messageText) {
		Context ctx = MyApplication.Companion.getAppContext();
		String result = null; 
		// Types 2 and 3 fall back to a lookup by sub-id when the text is empty. For example, type
		// 2 with sub-id 5 and empty text yields the emoticon tag for 5, while non-empty text is
		// returned as given. Unknown types give "".
		switch(msgType) {
		case 1:
			result = messageText;
			break;
		case 2:
			if (TextUtils.isEmpty(messageText)) {
				result = Emoticon.INSTANCE.getEmoticonTag((int) msgTypeSubId);
			} else {
				result = messageText;
			}
			break;
		case 3:
			if (TextUtils.isEmpty(messageText)) {
				result = AutoText.INSTANCE.getAutoTextString((int) msgTypeSubId);
			} else {
				result = messageText;
			}
			break;
		case 257:
			result = String.format(ctx.getString(R.string.booking__invite_msg_form), name);
			break;
		case 258:
			result = String.format(ctx.getString(R.string.booking__accept_msg_form), name);
			break;
		case 259:
			result = String.format(ctx.getString(R.string.booking__deny_msg_form), name);
			break;
		case 260:
			result = String.format(ctx.getString(R.string.booking__cancel_msg_form), name);
			break;
		case 261:
			result = String.format(ctx.getString(R.string.booking__connect_msg_form), name);
			break;
		default:
			break;
		}
		
		return null!=result ? result : "";
	}
	
	private String loadText() {
		if (TextUtils.isEmpty(text)) {
			FriendDao friendDao = new FriendDao();
			// The nickname is cached in text, so later calls skip the lookup unless the name came
			// back empty.
			String nameString = friendDao.getNickName(userId);
			setText(nameString);
		}
		return text;
	}
	
	public int getListSize() {
		return listSize;
	}

	public long getUserId() {
		return this.userId;
	}

	public long getMessageId() {
		return this.messageId;
	}

	public List getUsers() {
		return users;
	}

	public String getExtraText() {
		return extraText;
	}

	public int getMsgType() {
		return msgType;
	}

	public long getMsgTypeSubId() {
		return msgTypeSubId;
	}

	public String getText() {
		// The cached sender nickname is passed as name, which only types 257–261 use.
		return buildMessageText(loadText(), this.msgType, this.msgTypeSubId, this.extraText);
	}

	public int getRoomId() {
		return roomId;
	}

	public Date getDayDate() {
		return dayDate;
	}

	public Date getDateTime() { return dateTime; }

	public String getDisplayText(Context context) {
		String result = null;
		switch(this.msgType) {
		case 1:
		case 2:
		case 3:
			// Unlike getText, types 2 and 3 return the stored text as is, with no emoticon or
			// auto-text fallback, so the result can be "".
			result = this.extraText;
			break;
		case 257:
			result = String.format(context.getString(R.string.booking__invite_msg_form), loadText());
			break;
		case 258:
			result = String.format(context.getString(R.string.booking__accept_msg_form), loadText());
			break;
		case 259:
			result = String.format(context.getString(R.string.booking__deny_msg_form), loadText());
			break;
		case 260:
			result = String.format(context.getString(R.string.booking__cancel_msg_form), loadText());
			break;
		case 261:
			result = String.format(context.getString(R.string.booking__connect_msg_form), loadText());
			break;
		default:
			break;
		}
		
		return null!=result ? result : "";
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public MessageVo(int roomId, long userId, List<Long> users, int msgType, long msgTypeSubId, String messageText) {
		this.roomId = roomId;
		this.userId = userId;
		setTypeInfo(msgType, msgTypeSubId, messageText);
		this.setDate(new Date());
		
		this.users = new ArrayList<>();
		// The caller's list is copied into a new list, and an empty or null list gives listSize 0.
		if (!UiHelper.INSTANCE.isListEmpty(users)) {
			this.users.addAll(users);
			this.listSize = this.users.size();
		} else {
			this.listSize = 0;
		}
		
		this.loaded = true;
		this.sendStatus = 2;
	}


	public MessageVo(int roomId, long userId, boolean appVisible, List<Long> users, String messageText) {
		this.roomId = roomId;
		this.userId = userId;
		this.setPlainText(messageText);
		this.setDate(new Date());
		this.users = new ArrayList<>();
		if (!UiHelper.INSTANCE.isListEmpty(users)) {
			this.users.addAll(users);
			this.listSize = this.users.size();
		} else {
			this.listSize = 0;
		}
		this.loaded = true;
		this.sendStatus = 2;
		// Locally composed plain text starts at status 0 when the app is not visible, and at 2
		// otherwise.
		if (!appVisible) {
			this.sendStatus = 0;
		}
	}

	public MessageVo(int roomId, long userId, boolean appVisible, List<Long> users, PushPacket pushData) {
		this.roomId = roomId;
		this.userId = userId;
		setFromPush(pushData);
		// The message time comes from the packet's sent time, not the local clock.
		this.setDate(new Date(pushData.getSentTime()));
		this.users = new ArrayList<>();
		if (!UiHelper.INSTANCE.isListEmpty(users)) {
			this.users.addAll(users);
			this.listSize = this.users.size();
		} else {
			this.listSize = 0;
		}
		this.loaded = true;
		this.sendStatus = 2;
		// A push message gets status 0 only when the app is visible and the packet requires a
		// response; this visibility test is the opposite of the plain-text constructor's.
		if (appVisible && pushData.isResponseRequired()) {
			this.sendStatus = 0;
		}
	}

	public void setTypeInfo(int type, long typeSubId, String stringParam) {
		this.msgType = type;
		this.msgTypeSubId = typeSubId;
		// A null text is stored as "", so getDisplayText never returns null for types 1–3.
		this.extraText = null!=stringParam ? stringParam : "";
	}

	public void setFromPush(PushPacket packet) {
		this.msgType = packet.getPacketType();
		this.msgTypeSubId = packet.getSubId();
		String s = packet.getStringBody();
		this.extraText = null!=s ? s : "";
	}

	public void setPlainText(String text) {
		this.msgType = 1;
		this.msgTypeSubId = -1;
		this.extraText = null!=text ? text : "";
	}
	
	public void setDate(Date date) {
		// A null date means now.
		if(date==null)date=new Date();
		this.dateMillis = date.getTime();		
		this.dateTime = date;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		// dayDate is the same calendar day at 00:00 in the default time zone; for example, 15:42
		// on a day becomes 00:00 on that day.
		this.dayDate = (new GregorianCalendar(year, month, day)).getTime();
	}

	/**
	 * Leaves every field at its declared default: type 1, sub-id -1, empty text, status 2 and
	 * users null.
	 */
	public MessageVo() {};
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return "MessageVo [id=" + messageId + ", roomId=" + roomId + "]";
	}
}
