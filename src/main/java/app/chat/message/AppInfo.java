/*
 * Holds the app-level settings that are stored as name/value rows in the property table, and maps
 * them to typed fields. load reads every row through AppPropertyDao and copies the recognised ones
 * into a new instance. The save and update methods write through the same DAO first and change the
 * in-memory field only after that write. AppProperty is the row entity that the DAO builds from a
 * cursor; its as* methods turn the stored text back into typed values.
 */
package app.chat.message;

import android.text.TextUtils;

import auth.UserSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AppInfo {
    /**
     * Key order matters: AppPropertyTable.insertDefaultProperties pairs these keys by index with
     * its value array, and AppPropertyDao.deleteUnknownProperties removes any row whose name is
     * not listed here.
     */
    static final String[] propertyKeys = {
            "app_ver", "app_target_store", "login_account_string",
            "friends_activation_bool", "friends_synch_time_long"
    };
    public String appVer = "";
    public String appTargetStore = "";
    public String loginId = "";
    boolean friendsActivation = false;
    public long friendsSynchTime = TimeSource.timeNow.getTime();

    public static AppInfo load() {
        // Returns null instead of an instance when the session check fails, so callers must handle
        // null.
        if (!UserSession.getInstance().isUserDataValid()) {
            return null;
        }
        AppInfo ret = new AppInfo();
        List ls = new AppPropertyDao().findAll();
        for (Iterator<AppProperty> it = ls.iterator(); it.hasNext(); ) {
            AppProperty data = (AppProperty) it.next();
            String name = data.name;
            String value = data.value;
            // Rows with an empty name or value are skipped and unknown names are ignored, so a
            // missing key keeps the field default. If a name appears twice, the later row in the
            // list wins.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                if (name.equals("app_ver")) {
                    ret.appVer = data.asString();
                } else if (name.equals("app_target_store")) {
                    ret.appTargetStore = data.asString();
                } else if (name.equals("login_account_string")) {
                    ret.loginId = data.asString();
                } else if (name.equals("friends_activation_bool")) {
                    ret.friendsActivation = data.asBoolean();
                } else if (name.equals("friends_synch_time_long")) {
                    // asLong yields -1 for a stored value that is not a number, so this field can
                    // become -1.
                    ret.friendsSynchTime = data.asLong();
                }
            }
        }

        return ret;
    }

    public long getFriendsSynchTime() {
        return friendsSynchTime;
    }

    public String getLoginId() {
        return loginId;
    }

    public boolean isFriendsActivation() {
        return friendsActivation;
    }

    public void saveFriendsSettings(boolean fActive, long _fSynchTime) {
        DbManager helper = DbManager.getInstance();
        try {
            helper.beginTransaction();
            AppPropertyDao dao = new AppPropertyDao();
            dao.putBoolean("friends_activation_bool", fActive);
            dao.putLong("friends_synch_time_long", _fSynchTime);

            helper.setTransactionSuccessful();
            // The in-memory fields change only after both writes and the success mark run without
            // an exception; on an exception they keep their old values.
            friendsActivation = fActive;
            friendsSynchTime = _fSynchTime;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            helper.endTransaction();
        }
    }

    public void updateSynchTime(long synchTime) {
        // The field changes only when putLong returns true, meaning a row was inserted or updated.
        if (new AppPropertyDao().putLong("friends_synch_time_long", synchTime)) {
            friendsSynchTime = synchTime;
        }
    }

    public void updateLoginId(String loginId) {
        if (new AppPropertyDao().putString("login_account_string", loginId)) {
            this.loginId = loginId;
        }
    }

    @Override
    public String toString() {
        SimpleDateFormat format =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The long is boxed, and SimpleDateFormat treats a Number as epoch milliseconds, formatted
        // in the device's default time zone.
        String sSynchTime = format.format(friendsSynchTime);

        StringBuilder sb = new StringBuilder();
        sb.append("AppInfoVo {appVer:")
                .append(appVer)
                .append(", appTargetStore:")
                .append(appTargetStore)
                .append(", loginId:")
                .append(loginId)
                .append(", friendsActivation:")
                .append(friendsActivation)
                .append(", _fSynchTime:")
                .append(sSynchTime);

        return sb.toString();
    }

    public static class AppProperty {
        public String name = "";
        public String value = "";
        public long updateTime = new Date().getTime();

        public AppProperty() {
        }

        public boolean asBoolean() {
            if (TextUtils.isEmpty(value)) {
                return false;
            }
            // Boolean.valueOf is true only for "true" in any letter case; "1" or "yes" read as
            // false.
            return Boolean.valueOf(value);
        }

        public long asLong() {
            if (!TextUtils.isEmpty(value)) {
                try {
                    return Long.valueOf(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return -1L;
        }

        public String asString() {
            return value == null ? "" : value;
        }

        public AppProperty(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
