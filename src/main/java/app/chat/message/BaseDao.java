/*
 * Generic SQLite access for one table per subclass. The subclass names the table and converts
 * between cursor rows, entities and ContentValues, while this class builds the WHERE clauses and
 * runs queries through a DbManager taken once at construction. Each operation first checks that
 * the manager exists and returns false, null, 0 or an empty list when it does not. Single-row
 * reads fall back to the subclass's defaultEntity when nothing is found.
 */
package app.chat.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class BaseDao {

    protected final DbManager database = DbManager.getInstance();

    /**
     * GregorianCalendar months start at 0, so 0 is January; each bound is local midnight in the
     * device's default time zone, given in epoch milliseconds.
     */
    public static final long minDateMillis =
            new GregorianCalendar(2007, 0, 1).getTime().getTime();
    public static final long maxDateMillis =
            new GregorianCalendar(2064, 0, 1).getTime().getTime();

    protected abstract Object toEntity(Cursor cursor);

    /**
     * Reads at most the first row and then closes the cursor; defaultEntity is used when the
     * cursor is null or empty, or when toEntity returns null.
     */
    private Object readFirst(Cursor c) {
        Object data = null;
        if (c != null) {
            if (c.moveToFirst()) {
                data = toEntity(c);
            }
            c.close();
        }

        if (data == null) {
            data = defaultEntity();
        }
        return data;
    }

    protected abstract String tableName();

    /**
     * Static so it can count rows in any table; returns 0 when db is null or nothing is read. With
     * no column and no where it runs SELECT count(*) FROM table. The where text is inserted
     * verbatim, so values go in params.
     */
    static int countRows(
            DbManager db, String tableName, String where, String[] params, String column) {
        if (db == null) {
            return 0;
        }

        if (column == null || column.length() <= 0) {
            column = "*";
        }

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(").append(column).append(")");
        sql.append(" FROM ").append(tableName);
        if (where != null && where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }

        int count = 0;
        Cursor c = db.rawQuery(sql.toString(), params);
        if (c != null) {
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
        }

        return count;
    }

    public BaseDao() {
        // logs a warning when the database is missing
        isDatabaseUnavailable();
    }

    protected abstract ContentValues toValues(Object data);

    /**
     * Binds v as the single ? argument, as in column = ? with {v}; returns true only when at least
     * one row changed.
     */
    public boolean updateWhere(String column, String v, ContentValues updateValues) {
        StringBuilder where = new StringBuilder();
        where.append(column).append(" = ?");
        return updateRows(updateValues, where.toString(), new String[]{v});
    }

    public boolean updateWhereEntity(String column, String v, Object data) {
        if (data == null) {
            return false;
        }
        return updateWhere(column, v, toValues(data));
    }

    protected int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    public boolean deleteByInt(String columnName, int value) {
        return deleteByField(columnName, String.valueOf(value));
    }

    public boolean deleteByLong(String columnName, long value) {
        return deleteByField(columnName, String.valueOf(value));
    }

    public boolean deleteByField(String columnName, String value) {
        if (isDatabaseUnavailable()) {
            return false;
        }

        StringBuilder where = new StringBuilder();
        where.append(columnName).append(" = ?");
        String[] args = new String[]{value};

        // Returns false both when the database is missing and when no row matched.
        return database.delete(tableName(), where.toString(), args) > 0;
    }

    public boolean deleteWhere(String where, String[] params) {
        if (isDatabaseUnavailable()) {
            return false;
        }
        return database.delete(tableName(), where, params) > 0;
    }

    public int countWhere(String where) {
        // The where string is used as given with no bound arguments, so callers escape literals
        // themselves, as AppPropertyDao.putString does.
        return countRows(database, tableName(), where, null, null);
    }

    public boolean insertRow(ContentValues values) {
        boolean result = false;
        if (!isDatabaseUnavailable()) {
            final String TABLE_NAME = tableName();

            // Only a positive result from DbManager.insert counts as success.
            if (database.insert(TABLE_NAME, values) > 0) {
                result = true;
            }
        }
        return result;
    }

    public boolean insertEntity(Object data) {
        return data != null && insertRow(toValues(data));
    }

    protected boolean intToBool(int value) {
        return value != 0;
    }

    protected boolean isDatabaseUnavailable() {
        if (database == null) {
            Log.w("OK_DB", "sqlite is null");
            return true;
        }
        return false;
    }

    public Object findByInt(String column, int value) {
        return findByField(column, String.valueOf(value));
    }

    public Object findByLong(String column, long value) {
        return findByField(column, String.valueOf(value));
    }

    public Object findByField(String column, String value) {
        StringBuilder where = new StringBuilder();
        where.append(column).append(" = ?");
        // Returns null when the database is missing; otherwise returns defaultEntity when no row
        // matches.
        return findFirst(null, where.toString(), new String[]{value}, null);
    }

    public Object findFirst(
            String[] columnNames, String where, String[] params, String sort) {
        if (isDatabaseUnavailable()) {
            return null;
        }
        Cursor c = database.query(tableName(), columnNames, where, params, sort);

        return readFirst(c);
    }

    protected abstract Object defaultEntity();

    /**
     * A null where, params and sort read every row in the order the query returns them.
     */
    public List findAll() {
        return findAllWhere(null, null, null);
    }

    public List findAllWhere(String where, String[] params, String sort) {
        List resultList = new ArrayList();
        if (isDatabaseUnavailable()) {
            return resultList;
        }

        final String TABLE_NAME = tableName();

        Cursor c = database.query(TABLE_NAME, null, where, params, sort);
        if (c != null) {
            // Entities are added in cursor order; an empty result still closes the cursor and
            // returns an empty list.
            if (c.moveToFirst()) {
                do {
                    Object data = toEntity(c);
                    resultList.add(data);
                } while (c.moveToNext());
            }
            c.close();
        }
        return resultList;
    }

    public boolean updateRows(ContentValues updateValues, String where, String[] params) {
        if (isDatabaseUnavailable()) {
            return false;
        }
        int result;
        final String TABLE_NAME = tableName();

        result = database.update(TABLE_NAME, updateValues, where, params);

        // True only when at least one row was updated.
        return result > 0;
    }

    public boolean updateByInt(String column, int v, ContentValues updateValues) {
        return updateWhere(column, String.valueOf(v), updateValues);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean updateEntityByInt(String column, int v, Object data) {
        return updateWhereEntity(column, String.valueOf(v), data);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean updateEntityByLong(String column, long v, Object data) {
        return updateWhereEntity(column, String.valueOf(v), data);
    }
}
