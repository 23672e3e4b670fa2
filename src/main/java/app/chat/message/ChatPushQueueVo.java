/*
 * Holds one chat_push_queue row in memory and passes it between components as a Parcelable;
 * ChatPushQueueDao fills it from a cursor and writes it back through buildValues. The two-argument
 * constructor and setType accept only a fixed set of message types, while the no-argument
 * constructor starts at type 1 without that check. note is never persisted, parcelled, compared or
 * hashed.
 */
package app.chat.message;

import kr.co.solrerio.android.solrerio.chat.MessageTypes;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import app.core.Logger2;

/**
 * 앱에서 사용 dp 데이터vo 
 */
public class ChatPushQueueVo implements Parcelable {
	public int id;
	public int type;
	public long longParam;
	public String textParam;
	public int tryCount;
	public long regDate; // 작성일
	public String note;
	
	public long getLongParam() {
		return longParam;
	}
	
	public int getType() {
		return type;
	}

	public ChatPushQueueVo() {
		id=0;
		type = 1;
		longParam = -1;
		textParam = "";
		tryCount = 0;
		// regDate defaults to the creation time, which deleteExpired compares against its one-week
		// cutoff.
		regDate = new Date().getTime();
	}
	
	public boolean bumpTryCount() {
		// Increments first, then tests: a fresh entry goes from 0 to 1 and returns false, so the
		// result is true only when the count was negative before the call. A count of 1 also makes
		// the row match deleteExpired's try_count>=1 rule.
		return (++tryCount)<1;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order must match readFromParcel field by field, so a new field goes at the
		// same position in both.
		parcel.writeInt(this.id);
		parcel.writeInt(this.type);
		parcel.writeLong(this.longParam);
		parcel.writeString(this.textParam);
		parcel.writeInt(this.tryCount);
		parcel.writeLong(this.regDate);
	}

	public void readFromParcel(Parcel parcel) {
		this.id = parcel.readInt();
		this.type = parcel.readInt();
		this.longParam = parcel.readLong();
		this.textParam = parcel.readString();
		this.tryCount = parcel.readInt();
		this.regDate = parcel.readLong();
	}

	public static final Parcelable.Creator<ChatPushQueueVo> CREATOR = new Parcelable.Creator<ChatPushQueueVo>() {

		@Override
		public ChatPushQueueVo[] newArray(int size) {
			return new ChatPushQueueVo[size];
		}

		@Override
		public ChatPushQueueVo createFromParcel(Parcel source) {
			return new ChatPushQueueVo(source);
		}
	};

	/**
	 * CREATOR uses this to rebuild an instance from a parcel written by writeToParcel.
	 */
	public ChatPushQueueVo(Parcel source) {
		readFromParcel(source);
	}

	public ChatPushQueueVo(int type, long msgId) {
		// id stays 0 here, which marks an object not yet inserted.
		setType(type);
		this.longParam = msgId;
		this.textParam = "";
		this.tryCount = 0;
		this.regDate = new Date().getTime();
	}

	// 허용되지 않은 종류면 65535 로 남는다
	public void setType(int type) {
		// Set before the check so that a rejected type leaves the unknown marker rather than the
		// previous value.
		this.type = MessageTypes.MSG_UNKNOWN;

		switch(type) {
			case MessageTypes.MSG_TEXT_MESSAGE:
			case MessageTypes.MSG_BIG_EMOTICON:
			case MessageTypes.MSG_AUTO_TEXT:
			case MessageTypes.MSG_RECV_CHECK:
			case MessageTypes.MSG_BOOKING_INVITE:
			case MessageTypes.MSG_BOOKING_ACCEPT:
			case MessageTypes.MSG_BOOKING_DENIED:
			case MessageTypes.MSG_BOOKING_CANCEL:
			case MessageTypes.MSG_BOOKING_CONNECT:
				this.type = type;
				break;
			default:
				Logger2.warn("invalid type:" + type);
				return;
		}
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof ChatPushQueueVo)) {
			return false;
		}
		ChatPushQueueVo another = (ChatPushQueueVo) o;
		// textParam is compared null-safely, and every persisted field, including id and regDate,
		// must match.
		return this.id == another.id
				&& this.type == another.type
				&& this.longParam == another.longParam
				&& (this.textParam == null ? another.textParam == null : this.textParam.equals(another.textParam))
				&& this.tryCount == another.tryCount
				&& this.regDate == another.regDate;
	}
	
	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + this.id;
		result = 31 * result + this.type;
		result = 31 * result + (int) (this.longParam ^ (this.longParam >>> 32));
		result = 31 * result + this.textParam.hashCode();
		result = 31 * result + this.tryCount;
		result = 31 * result + (int) (this.regDate ^ (this.regDate >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "ChatPushQueueVo [id=" + this.id + ", type=" + this.type + ", longParam=" + this.longParam + ", textParam=" + this.textParam + ", tryCount=" + this.tryCount + ", regDate=" + this.regDate + "]";
	}
	
}
