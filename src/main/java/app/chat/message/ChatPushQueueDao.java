/*
 * Reads and writes chat_push_queue rows through the BaseDao helpers. Lookups and deletes build raw
 * WHERE strings, and inserts and updates go through buildValues. Each public method first checks
 * isDatabaseUnavailable and then returns false or an empty list without touching the database.
 * deleteExpired also resets MessageDao's push-queued marks before it removes rows.
 */
package app.chat.message;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.solrerio.android.solrerio.chat.MessageTypes;

/**
 * 푸시 메시지 큐
 */
public class ChatPushQueueDao extends BaseDao {
	// long_param 이 같은 65281 타입 대기항목이 있는가?
	public boolean existsByLongParamFlag(long longParam) {
		if(isDatabaseUnavailable())return false;
		// longParam is concatenated as a number, so the count depends only on that value and the
		// fixed type.
		final String query = "long_param=" + longParam + " AND type=65281";
		return countWhere(query) > 0;
	}

	// 첫 체크 같은 메시지가 이미 대기항목인가?
	public boolean existsByLongParam(long longParam) {
		if(isDatabaseUnavailable())return false;
		final String query = "long_param=" + longParam + " AND type IN " + MessageTypes.INSTANCE.getTypeList();
		return countWhere(query) > 0;
	}
	
	// 없는 방을 가리키는 5239 타입 항목 삭제
	public boolean deleteOrphans() {
		if(isDatabaseUnavailable())return false;
		
		// An orphan is a row whose long_param matches no chat_room _id.
		String whereClause = ChatPushQueueTable.COL_TYPE + "=5239" 
				+ " AND " + ChatPushQueueTable.COL_LONG_PARAM + " NOT IN (SELECT _id FROM chat_room)"; 
		int deleteCount = database.delete(ChatPushQueueTable.TABLE_NAME, whereClause, null);
		return deleteCount>0;
	}

	// 시도 횟수를 넘었거나 1주일이 지난 항목 삭제
	public boolean deleteExpired() {
		if(isDatabaseUnavailable())return false;
		
		// 604800000 ms is 7 × 24 × 3600 × 1000. With now at 1,000,000,000,000 the cutoff is
		// 999,395,200,000, and rows registered before that are deleted.
		final long topDate = new Date().getTime() - 604800000L; // 1주일
		// A row tried at least once also qualifies, whatever its age.
		final String query = ChatPushQueueTable.COL_TRY_COUNT + ">=1"
				+ " OR " + ChatPushQueueTable.COL_REG_DATE + "<" + topDate; 
		
		// Counting first avoids clearing MessageDao marks when nothing would be deleted; when
		// nothing matches, the method returns true.
		long expectDeleteCount = countWhere(query);
		if(expectDeleteCount>0) {
			new MessageDao().clearPushQueuedChecks();
			return super.deleteWhere(query, null);
		} 
		
		return true;
	}

	// 모든 대기 항목
	public List listAll() {
		List list = new ArrayList();
		if(isDatabaseUnavailable())return list;
		
		// Oldest registration first, so callers get the queue in arrival order.
		list = findAllWhere(null, null, ChatPushQueueTable.COL_REG_DATE+" ASC");
		return list;
	}
	
	@Override
	protected String tableName() {
		return ChatPushQueueTable.TABLE_NAME;
	}

	@Override
	protected ChatPushQueueVo toEntity(Cursor cursor) {
		ChatPushQueueVo vo = new ChatPushQueueVo();
		vo.id = cursor.getInt(cursor.getColumnIndex(ChatPushQueueTable.COL_ID));
		vo.type = cursor.getInt(cursor.getColumnIndex(ChatPushQueueTable.COL_TYPE));
		vo.longParam = cursor.getLong(cursor.getColumnIndex(ChatPushQueueTable.COL_LONG_PARAM));
		vo.textParam = cursor.getString(cursor.getColumnIndex(ChatPushQueueTable.COL_TEXT_PARAM));
		vo.tryCount = cursor.getInt(cursor.getColumnIndex(ChatPushQueueTable.COL_TRY_COUNT));
		vo.regDate = cursor.getLong(cursor.getColumnIndex(ChatPushQueueTable.COL_REG_DATE));
		
		return vo;
	}

	@Override
	protected ChatPushQueueVo defaultEntity() {
		return null;
	}

	protected ContentValues buildValues(ChatPushQueueVo vo) {
		ContentValues values = new ContentValues();
		// _id is left out so SQLite assigns it on insert, and updates that match on id leave it
		// unchanged.
		values.put(ChatPushQueueTable.COL_TYPE, vo.type);
		values.put(ChatPushQueueTable.COL_LONG_PARAM, vo.longParam);
		values.put(ChatPushQueueTable.COL_TEXT_PARAM, vo.textParam);
		values.put(ChatPushQueueTable.COL_TRY_COUNT, vo.tryCount);
		values.put(ChatPushQueueTable.COL_REG_DATE, vo.regDate);
		return values;
	}

	@Override
	protected ContentValues toValues(Object o) {
		return buildValues((ChatPushQueueVo) o);
	}
	
	public boolean insertQueue(ChatPushQueueVo queue) {
		if(isDatabaseUnavailable())return false;

		long rowId = database.insert(tableName(), buildValues(queue));
		// The new row id is written back into the caller's object, narrowed to int, only when the
		// insert succeeded.
		if(rowId>0) {
			queue.id = (int) rowId; 
		}
		return rowId>0;		
	}
	
	public boolean updateQueue(ChatPushQueueVo queue) {
		if(isDatabaseUnavailable())return false;
		
		// Matches the row on queue.id, which is 0 until insertQueue has succeeded.
		return super.updateEntityByInt(ChatPushQueueTable.COL_ID, queue.id, queue);
	}
	
	public boolean deleteQueue(ChatPushQueueVo queue) {
		if(isDatabaseUnavailable())return false;
		
		return super.deleteByInt(ChatPushQueueTable.COL_ID, queue.id);
	}
}
