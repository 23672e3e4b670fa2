/*
 * Data access for the property table: it maps AppProperty to and from rows and provides upsert
 * helpers that keep one row per property name, storing booleans and longs as their text form.
 */
package app.chat.message;

import android.content.ContentValues;
import android.database.Cursor;

public class AppPropertyDao extends BaseDao {
    public boolean deleteUnknownProperties() {

        StringBuilder condition = new StringBuilder();
        // Builds, for example, prop_name NOT IN ('app_ver','app_target_store',...); deleteCharAt
        // drops the comma after the last key. Returns true only if at least one row was deleted.
        condition.append(AppPropertyTable.PROP_NAME).append(" NOT IN (");
        for (String k : AppInfo.propertyKeys) {
            condition.append("'").append(k).append("',");
        }
        condition.deleteCharAt(condition.length() - 1);
        condition.append(")");
        return deleteWhere(condition.toString(), new String[0]);
    }

    @Override
    protected AppInfo.AppProperty toEntity(Cursor c) {
        AppInfo.AppProperty data = new AppInfo.AppProperty();

        data.name = c.getString(c.getColumnIndex(AppPropertyTable.PROP_NAME));
        data.value = c.getString(c.getColumnIndex(AppPropertyTable.PROP_VALUE));
        data.updateTime = c.getLong(c.getColumnIndex(AppPropertyTable.UPDATE_TIME));

        return data;
    }

    @Override
    protected String tableName() {
        return AppPropertyTable.TABLE_NAME;
    }

    @Override
    protected ContentValues toValues(Object o) {
        return buildContentValues((AppInfo.AppProperty) o);
    }

    @Override
    protected AppInfo.AppProperty defaultEntity() {
        // There is no fallback entity, so findFirst returns null when no row matches.
        return null;
    }

    protected ContentValues buildContentValues(AppInfo.AppProperty appProperty) {
        ContentValues cv = new ContentValues();
        cv.put(AppPropertyTable.PROP_NAME, appProperty.name);
        cv.put(AppPropertyTable.PROP_VALUE, appProperty.value);
        cv.put(AppPropertyTable.UPDATE_TIME, appProperty.updateTime);
        return cv;
    }

    public boolean putLong(String name, long value) {
        return putString(name, String.valueOf(value));
    }

    public boolean putString(String name, String value) {

        // quotes in the name are doubled so it stays a single SQL literal
        int count = countWhere(AppPropertyTable.PROP_NAME + "= '"
                + String.valueOf(name).replace("'", "''") + "'");

        // Upsert by count: no row means insert, one row is updated in place, and more than one row
        // are all deleted before a single insert, which fails if the delete removes nothing. Each
        // new AppProperty takes the current time, so update_time is refreshed on every write.
        if (count == 0) {
            return insertEntity(new AppInfo.AppProperty(name, value));
        } else if (count > 1) {
            if (deleteByField(AppPropertyTable.PROP_NAME, name)) {
                return insertEntity(new AppInfo.AppProperty(name, value));
            } else {
                return false;
            }
        } else {
            return updateWhereEntity(
                    AppPropertyTable.PROP_NAME, name, new AppInfo.AppProperty(name, value));
        }
    }

    public boolean putBoolean(String name, boolean value) {
        // Stored as "true" or "false", which AppProperty.asBoolean reads back.
        return putString(name, String.valueOf(value));
    }
}
