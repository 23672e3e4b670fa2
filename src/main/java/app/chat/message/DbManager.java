/*
 * Keeps one open database per logged-in user. getInstance lazily builds a singleton whose
 * constructor opens "<userId>_okdb.sqlite" through AppDbHelper, which creates or upgrades the
 * schema, and closeInstance saves the login property and then closes the file. While the user is
 * logged out, getInstance closes any open instance and returns null. The wrapper methods return
 * -1, null or false when no handle is held, and checkDb handles app version changes and resets
 * data when friends activation is off.
 */
package app.chat.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import app.core.Logger2;
import app.util.FileUtils;
import app.util.GeometryHelper;
import auth.UserSession;
import kr.co.solrerio.android.solrerio.MyApplication;
import app.common.FileStore;

/**
 * 앱 디비 관리
 */
public class DbManager {
	private AppDbHelper dbHelper;
	private SQLiteDatabase database;
	
	/**
	 * volatile so that the double-checked locking in getInstance and closeInstance sees a fully
	 * constructed object.
	 */
	private static volatile DbManager instance;
	
	public static String getDbPath(String filename) {
		return MyApplication.Companion.getAppContext().getDatabasePath(filename).getAbsolutePath();
	}
	
	public static String getDbJournalPath(String filename) {
		// SQLite keeps its rollback journal beside the database file under this suffix.
		return MyApplication.Companion.getAppContext().getDatabasePath(filename).getAbsolutePath()+"-journal";
	}

	public static String getDbFileName(String userId) {
		// For example, user id "abc" gives "abc_okdb.sqlite", so each user gets a separate
		// database file.
		return userId + "_okdb.sqlite";
	}
	
	public static void closeInstance() {
		if (null!=instance) {
			synchronized(DbManager.class) {
				if (null!=instance) {
					// The login property is saved while the database is still open, before the
					// helper closes it.
					instance.saveAppProperty();
					instance.dbHelper.close();
					instance = null;
				}
			}
		}
	}
	
	public static DbManager getInstance() {
		if (!UserSession.getInstance().isUserDataValid()) {
			Logger2.error("not use db in logout state");
			closeInstance();
			return null;
		}
		
		if (null==instance) {
			synchronized(DbManager.class) {
				if (null==instance) {
					instance = new DbManager();
					// Runs inside the lock, right after the database has been opened.
					instance.saveAppProperty();
				}
			}
		}
		return instance;
	}

	private void checkAppVersion(String preAppVer) {
		boolean reset = false;
		String currentAppVer = MyApplication.Companion.getInstance().getVerName();
		
		// 버전이 변경되었는지..
		if (TextUtils.isEmpty(preAppVer) || GeometryHelper.INSTANCE.compareVersions(preAppVer, currentAppVer)==-1) {
			// Triggers when no version was stored or when compareVersions returns -1 for the
			// stored and current version names.
			reset = true;
		}
		
		if (reset) {
			Logger2.info("[DB] app version updated");
			AppPropertyDao aDao = new AppPropertyDao();
			// reset is reused from here to record whether app_ver was already written. The write
			// below then runs when the stored version was not empty, or when the first putString
			// failed.
			reset = false;
			
			// 2.0.1 이하에서 업데이트인 경우..
			if (TextUtils.isEmpty(preAppVer)) {
				// An empty stored version is handled as an update from an old release: profile
				// images are deleted and cached image paths cleared before the defaults are
				// stored.
				Logger2.debug("{~v2.0.1} => "+currentAppVer);
				
				// 폴더 초기화
				String dir = FileStore.INSTANCE.getUserFriendsProfilePath();
				FileUtils.INSTANCE.deleteTree(dir);
				File file = new File(dir);
				if (!file.exists()) {
					file.mkdirs();
				}
				
				// 친구/방 이미지 관련 초기화
				FriendDao fDao = new FriendDao();
				fDao.clearProfileImagePaths();
				ChatRoomDao cDao = new ChatRoomDao();
				cDao.clearRoomImagePaths();
				
				// 설정 default
				reset = aDao.putString("app_ver", currentAppVer);
				aDao.putString("app_target_store", "homepage");
			}
			
			if (!reset) {
				aDao.putString("app_ver", currentAppVer);
			}
		}
	}

	/**
	 * 체크
	 */
	public void checkDb() {
		// 체크
		AppPropertyDao aDao = new AppPropertyDao();
		// Unknown properties are removed before AppInfo.load, so the loaded object sees only known
		// ones.
		aDao.deleteUnknownProperties();
		AppInfo appInfo = AppInfo.load();
		if (null==appInfo) {
			Log.e("db", "db check AppProperty empty");
			return;
		}
		
		// 앱 버전 업데이트?
		checkAppVersion(appInfo.appVer);
		
		// 비활성화 && 전체 행 수 > 5 --> 리셋
		if(!appInfo.isFriendsActivation() && DbTableRegistry.countRows(this)>5) {
			Log.w("db", "activation fail reset db");
			resetDb();
		}
	}
	
	public boolean isOpen() {
		// Open means the constructor obtained the writable handle.
		if (null!=database) return true;
		return false;
	}

	public void beginTransaction() {
		if (!isOpen()) {
			return;
		}
		database.beginTransaction();
	}
	
	public void setTransactionSuccessful() {
		if (!isOpen()) {
			return;
		}
		database.setTransactionSuccessful();
	}
	
	public void endTransaction() {
		if (!isOpen()) {
			return;
		}
		database.endTransaction();
	}
	
	public long insert(String table, ContentValues values) {
		if (!isOpen()) {
			return -1L;
		}
		return database.insert(table, null, values);
	}

	public int delete(String table, String whereClause, String[] exArgs) {
		if (!isOpen()) {
			return -1;
		}
		return database.delete(table, whereClause, exArgs);
	}

	public int update(String table, ContentValues values, String whereClause, String[] exArgs) {
		if (!isOpen()) {
			return -1;
		}
		return database.update(table, values, whereClause, exArgs);
	}
	
	public Cursor query(String table, String[] columns, String whereClause, String[] exArgs, String orderBy) {
		if (!isOpen()) {
			return null;
		}
		return database.query(table, columns, whereClause, exArgs, null, null, orderBy);
	}

	public Cursor rawQuery(String query, String[] exArgs) {
		if (!isOpen()) {
			return null;
		}
		return database.rawQuery(query, exArgs);
	}

	public boolean execSql(String sql) {
		if (!isOpen()) {
			return false;
		}
		// SQL errors are swallowed and reported as false, while other runtime exceptions still
		// propagate.
		try {
			database.execSQL(sql);
			return true;
		} catch(SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * db 리셋
	 */
	public void resetDb() {
		// Rows are deleted but the tables are kept, and then the default properties are written
		// again, as onCreate does.
		DbTableRegistry.dropAll(this.database);
		this.dbHelper.insertDefaultSetting(this.database);
	}

	private DbManager() {
		String filename = getDbFileName(UserSession.getInstance().getUserId());
		
		// 헬퍼 생성/db 열기
		dbHelper = new AppDbHelper(filename);
		// This first call may run AppDbHelper.onCreate or onUpgrade inside construction.
		database = dbHelper.getWritableDatabase();
	}

	public void saveAppProperty() {
		AppInfo appInfo = AppInfo.load();
		if (null==appInfo) return;
		
		appInfo.updateLoginId(appInfo.getLoginId());
	}
}
