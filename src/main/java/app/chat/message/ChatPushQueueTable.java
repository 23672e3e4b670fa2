/*
 * Names the chat_push_queue columns and gives DbTableRegistry the CREATE statement used for new
 * databases. AppDbHelper.migrateToV2 writes the same schema separately for upgraded databases, so
 * both must change together.
 */
package app.chat.message;

public class ChatPushQueueTable implements DbTable {
	public static final String TABLE_NAME = "chat_push_queue";
	public static final String COL_ID = "_id"; // 식별
	public static final String COL_TYPE = "type"; // 종류
	public static final String COL_LONG_PARAM = "long_param"; // 설정값
	public static final String COL_TEXT_PARAM = "text_param"; // 설정값
	public static final String COL_TRY_COUNT = "try_count"; // 시도 카운트
	public static final String COL_REG_DATE = "reg_date"; // 작성일
	
	@Override
	public String tableName() {
		return TABLE_NAME;
	}
	
	@Override
	public String createSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE "+TABLE_NAME+"(");
		// AUTOINCREMENT keeps ids from being reused after deletes.
		sb.append(COL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT");
		sb.append(","+COL_TYPE+" INTEGER NOT NULL");
		sb.append(","+COL_LONG_PARAM+" INTEGER");
		sb.append(","+COL_TEXT_PARAM+" TEXT");
		sb.append(","+COL_TRY_COUNT+" INTEGER NOT NULL");
		sb.append(","+COL_REG_DATE+" INTEGER NOT NULL");
		sb.append(");");
		return sb.toString();
	}
}
