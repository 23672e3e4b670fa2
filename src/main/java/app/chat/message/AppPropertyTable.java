/*
 * Defines the app_property schema and seeds it with one row per known property key.
 */
package app.chat.message;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class AppPropertyTable implements DbTable {
    static final String TABLE_NAME = "app_property";
    static final String PROP_NAME = "prop_name";
    static final String PROP_VALUE = "prop_value";
    static final String UPDATE_TIME = "update_time";

    /**
     * Writes straight to the given SQLiteDatabase rather than through AppPropertyDao.
     */
    public static void insertDefaultProperties(
            SQLiteDatabase db,
            String _appVer,
            String _appTarget,
            String _loginId,
            boolean fActive,
            long fSynchTime) {
        // Null strings become "" because prop_value is NOT NULL; AppInfo.load skips empty values,
        // so these rows leave the field defaults in place.
        if (_appVer == null) _appVer = "";
        if (_appTarget == null) _appTarget = "";
        if (_loginId == null) _loginId = "";

        long now = new Date().getTime();

        // pValues must follow the order of propertyKeys; for example, index 3 pairs
        // friends_activation_bool with String.valueOf(fActive). All rows share the same update
        // time.
        String[] pNames = AppInfo.propertyKeys;
        String[] pValues =
                new String[] {
                        _appVer, _appTarget, _loginId, String.valueOf(fActive), String.valueOf(fSynchTime)
                };

        for (int i = 0; i < pNames.length; ++i) {
            ContentValues values = new ContentValues();
            values.put(PROP_NAME, pNames[i]);
            values.put(PROP_VALUE, pValues[i]);
            values.put(UPDATE_TIME, now);
            db.insert(TABLE_NAME, null, values);
        }
    }

    @Override
    public String createSql() {
        // prop_name is the primary key, so SQLite rejects a second insert with the same name.
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ")
                .append(TABLE_NAME)
                .append("(")
                .append(PROP_NAME)
                .append(" TEXT PRIMARY KEY")
                .append(",")
                .append(PROP_VALUE)
                .append(" TEXT NOT NULL")
                .append(",")
                .append(UPDATE_TIME)
                .append(" INTEGER NOT NULL")
                .append(");");

        return sql.toString();
    }

    @Override
    public String tableName() {
        return TABLE_NAME;
    }
}
