/*
 * Opens a per-user SQLite file at schema version 4 and fills the shared DbTableRegistry with the
 * nine table definitions that onCreate later runs. For a new file it creates every registered
 * table and writes the default app_property rows. For an older file it steps through each version
 * in its own transaction and applies the matching migration. The registry must be filled before
 * the first getWritableDatabase call, and the constructor ensures this.
 */
package app.chat.message;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.core.Logger2;
import app.core.UiHelper;
import auth.UserSession;
import kr.co.solrerio.android.solrerio.MyApplication;

/**
 * 앱 db 헬퍼
 */
public class AppDbHelper extends SQLiteOpenHelper {	
	/**
	 * startDate is the fallback friends sync time: migrateToV2 uses it when appinfo has no row,
	 * and insertDefaultSetting stores it for a fresh or reset database.
	 */
	public static final Date startDate = new GregorianCalendar(2007, 0, 1).getTime();
	public static final Date endDate = new GregorianCalendar(2064,0,1).getTime();

	public AppDbHelper(String filename) {
		// SQLiteOpenHelper compares version 4 with the version stored in the file to choose
		// between onCreate and onUpgrade, so raising it needs a matching case in onUpgrade.
		super(MyApplication.Companion.getInstance(), filename, null, 4);
		
		// 테이블 등록
		DbTableRegistry.register(new AppPropertyTable());
		// Entries are stored in a static map keyed by table name, so building a second helper
		// replaces the same entries instead of adding more.
		DbTableRegistry.register(new FriendContactHistoryTable());
		DbTableRegistry.register(new FriendTable());
		DbTableRegistry.register(new ChatRoomTable());
		DbTableRegistry.register(new ChatRoomUserTable());
		DbTableRegistry.register(new MessageTable());
		DbTableRegistry.register(new MessageReceiverTable());
		DbTableRegistry.register(new ChatPushQueueTable());
		DbTableRegistry.register(new ChatPacketQueueTable());
	}
		
	/**
	 * appinfo to app_property
	 * @param db
	 */
	private void migrateToV2(SQLiteDatabase db) {
		// These defaults are used when appinfo holds no row: the current session user, activation
		// off, and startDate.
		boolean checkLogin = false;
		boolean friendsAct = false;
		String loginAccountString = UserSession.getInstance().getUserId();
		long longValue = startDate.getTime();
		
		// appinfo 테이블 
		List<String> list = new ArrayList<>();
		list.add("CREATE TABLE app_property("+
				"prop_name TEXT PRIMARY KEY,"+
				"prop_value TEXT NOT NULL,"+
				"update_time INTEGER NOT NULL"+
				");");

		// Unlike the statements collected in the list, this read runs at once, so the old values
		// are captured before the list drops appinfo.
		String query = "SELECT login_id,friends_activation,friends_synch_date FROM appinfo";
		Cursor cursor = db.rawQuery(query, null);
		// Only the first row is read, and its three values are copied out before the cursor is
		// closed.
		checkLogin = UiHelper.INSTANCE.isCursorEmpty(cursor);
		if (!checkLogin) {
			loginAccountString = cursor.getString(0);
			friendsAct = cursor.getInt(1)==1 ? true : false;
			longValue = cursor.getLong(2);
		}
		cursor.close();
		
		long date = new Date().getTime();
		
		// Single quotes are doubled so the id forms a valid SQL literal, and String.valueOf turns
		// a null id into the text "null". All three rows share the same update_time.
		list.add("INSERT INTO app_property (prop_name,prop_value,update_time) VALUES ('login_account_string','"+String.valueOf(loginAccountString).replace("'", "''")+"',"+date+");");
		list.add("INSERT INTO app_property (prop_name,prop_value,update_time) VALUES ('friends_activation_bool','"+String.valueOf(friendsAct)+"',"+date+");");
		list.add("INSERT INTO app_property (prop_name,prop_value,update_time) VALUES ('friends_synch_time_long','"+String.valueOf(longValue)+"',"+date+");");
		list.add("DROP TABLE IF EXISTS appinfo;");
		
		// chat_packet_queue 테이블 
		list.add("CREATE TABLE chat_packet_queue("+
				"chat_room_id INTEGER NOT NULL,"+
				"type INTEGER NOT NULL,"+
				"body TEXT NOT NULL,"+
				"recv_time INTEGER NOT NULL"+
				");");
		
		// chat_room 테이블 
		list.add("ALTER TABLE chat_room ADD server_id INTEGER NOT NULL DEFAULT -1;");
		list.add("ALTER TABLE chat_room ADD create_time INTEGER NOT NULL DEFAULT -1;");
		list.add("ALTER TABLE chat_room ADD update_time INTEGER NOT NULL DEFAULT -1;");
		list.add("UPDATE chat_room SET rm_text_message=null;");
		
		// message 테이블 
		list.add("ALTER TABLE message ADD msg_type INTEGER NOT NULL DEFAULT 1;");
		list.add("ALTER TABLE message ADD msg_type_sub_id INTEGER NOT NULL DEFAULT -1;");
		
		// friend 테이블
		list.add("CREATE TABLE friend_v2(" +
				"_id INTEGER PRIMARY KEY," +
				"type INTEGER NOT NULL," +
				"is_block INTEGER DEFAULT 0," +
				"nick_name TEXT NOT NULL," +
				"nick_name_choseong TEXT NOT NULL," +
				"nick_name_choseong_index TEXT NOT NULL," +
				"profile_image_url TEXT," +
				"profile_image_path TEXT," +
				"phone TEXT," +
				"update_date INTEGER NOT NULL," +
				"relationship_date INTEGER NOT NULL," +
				"is_new INTEGER DEFAULT 0" +
				");");
		// The copy must come before the drop and rename below; together they rebuild friend with
		// exactly these twelve columns.
		list.add("INSERT INTO friend_v2 (_id, type, is_block, nick_name, nick_name_choseong, nick_name_choseong_index, profile_image_url, profile_image_path, phone, update_date, relationship_date, is_new) " +
				"SELECT _id, type, is_block, nick_name, nick_name_choseong, nick_name_choseong_index, profile_image_url, profile_image_path, phone, update_date, relationship_date, is_new " +
				"FROM friend;");
		list.add("DROP TABLE IF EXISTS friend;");
		list.add("ALTER TABLE friend_v2 RENAME TO friend;");
		
		// chat_push_queue 테이블
		list.add("DROP TABLE IF EXISTS chat_push_queue;");
		list.add("CREATE TABLE chat_push_queue(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"type INTEGER NOT NULL," +
				"long_param INTEGER," +
				"text_param TEXT," +
				"try_count INTEGER NOT NULL," +
				"reg_date INTEGER NOT NULL" +
				");");
		
		
		// The statements run in list order inside the transaction opened by onUpgrade; a throwing
		// statement skips the rest, and the whole step rolls back.
		for(String query2 : list) {
			db.execSQL(query2);
		}
	}

	/**
	 * friend is_new 업데이트
	 * @param db
	 */
	private void migrateToV3(SQLiteDatabase db) {
		// Clears the new flag for every friend whose type is not 1.
		db.execSQL("UPDATE friend SET is_new=0 WHERE type<>1;");
	}

	/**
	 * 강제 update
	 * @param db
	 */
	private void migrateToV4(SQLiteDatabase db) {
		// Overwrites update_date for all friends with one fixed negative value.
		String query = "UPDATE friend SET update_date=-20160805124;";
		Logger2.debug("query:"+query);
		db.execSQL(query);
	}

	/**
	 * Writes the default app_property rows, and is called both from onCreate and from
	 * DbManager.resetDb after the rows have been deleted.
	 */
	public void insertDefaultSetting(SQLiteDatabase db) {
		String loginAccountString = UserSession.getInstance().getUserId();
		AppPropertyTable.insertDefaultProperties(db, MyApplication.Companion.getInstance().getVerName(), "homepage", loginAccountString, false, startDate.getTime());
	}
	

	// SQLiteOpenHelper
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger2.info("db create");
		
		// Runs every registered CREATE statement, so the constructor's registrations must already
		// be in place.
		DbTableRegistry.createAll(db);
		
		insertDefaultSetting(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		Logger2.info("db open(ver:" + db.getVersion() + ")");
		
		// SQLite enables foreign key enforcement per connection, so it is set on every open,
		// except for read-only handles.
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL(String.format("PRAGMA foreign_keys = %s;", "ON"));
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger2.info("db upgrade");
		Logger2.debug("old version:" + oldVersion + ", new version:" + newVersion);
		
		// Moves one version at a time: 1 to 4 runs cases 2, 3 and 4 in order, while 3 to 4 runs
		// only case 4. A version with no case still gets an empty transaction.
		while((oldVersion+1)<=newVersion) {
			oldVersion++;

			try {
				db.beginTransaction();
				
				switch(oldVersion) {
				case 2:
					migrateToV2(db);
					break;
				case 3:
					migrateToV3(db);
					break;
				case 4:
					migrateToV4(db);
					break;
				default:
					break;
				}
				
				db.setTransactionSuccessful();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
	}
}
