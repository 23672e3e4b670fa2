/*
 * Holds one friend's profile: server id, a type kept between 0 and 4, a nickname with two derived
 * index strings, a remote image URL and its local file path, a memo and two millisecond
 * timestamps. Three methods fill it from server JSON: applyFriendInfo, applyRelationship and
 * updateFromServer. Each sends the profile_path value through resolveProfileImage, which sets
 * profileImageUrl and profileImagePath together. getProfileImagePath resolves the local path
 * lazily when only the URL is known, and the delete helpers remove the file at that path from
 * disk.
 */
package app.chat.message;

import android.text.TextUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import kotlin.Pair;

import kr.co.solrerio.android.solrerio.MyApplication;
import kr.co.solrerio.android.solrerio.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.FileStore;
import app.common2.AppConstants;
import app.core.Logger2;
import app.util.DateUtils;
import app.util.StringUtils;

public class Friend {

    /**
     * -1 means no server id has been adopted yet. updateFromServer copies its friendId in only
     * while this is still -1; after that it only moves updateDate forward.
     */
    public long serverId = -1;

    protected int type = 4;

    protected boolean hidden = false;

    protected String nickName = "";
    /**
     * These are derived from the nickname only by setNickName. applyFriendInfo writes nickName
     * directly and leaves both unchanged.
     */
    protected String nickNameChoseong = "";
    protected String nickNameChoseongIndex = "";
    public String profileImageUrl = ""; // from server directly
    public String profileImagePath = ""; // local file
    public String memo = "";

    public long updateDate = TimeSource.now.getTime();
    public long relationshipDate = TimeSource.now.getTime();

    /**
     * getProfileImagePath passes the negation of this as the forServer flag, so an unregistered
     * friend resolves its image with forServer true.
     */
    public Boolean registered = false;

    public String userId = "";

    /**
     * Asks FileStore for the local path of this friend's image. A false flag clears the URL;
     * otherwise the given path becomes the URL. The local path is taken from the pair in both
     * cases, so the two fields always change together.
     */
    private void resolveProfileImage(long friendId, String path, boolean forServer) {
        Pair<Boolean, String> r = FileStore.INSTANCE.buildProfileImagePath(friendId, path, forServer);
        if (!r.getFirst()) {
            profileImageUrl = "";
        } else {
            profileImageUrl = path;
        }
        profileImagePath = r.getSecond();
    }

    public void deleteProfileImage() {
        deleteProfileImage(getProfileImagePath());
    }

    private static void deleteProfileImage(String path) {
        if (!TextUtils.isEmpty(path)) {
            Logger2.debug("profile path:" + path);
            File old = new File(path);
            if (old.exists()) {
                old.delete();
            }
        }
    }

    public long getServerId() {
        return serverId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getMemo() {
        return memo;
    }

    /**
     * Returns the stored local path if one is set. Otherwise, when a URL is known, it resolves the
     * URL first using serverId and the registered flag, storing the result as a side effect. With
     * neither set it returns the empty string.
     */
    public String getProfileImagePath() {
        if (!TextUtils.isEmpty(profileImagePath)) {
            return profileImagePath;
        } else if (!TextUtils.isEmpty(profileImageUrl)) {
            resolveProfileImage(serverId, profileImageUrl, !registered);
            return profileImagePath;
        } else {
            return profileImagePath;
        }
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public int getType() {
        return type;
    }

    public boolean isHidden() {
        return hidden;
    }

    public Friend() {
    }

    public Friend(int type) {
        setType(type);
    }

    /**
     * Null or empty input clears all three name fields. Otherwise the index comes from the first
     * character of the converted name. A letter from a to z is used as it is, and a character from
     * 0x3131 to 0x314E is mapped through the jamo map. Any other character becomes "#": a
     * converted first character 'k' gives "k", while 'K' or '7' gives "#".
     */
    public void setNickName(String name) {
        if (name == null || name.length() == 0) {
            nickName = "";
            nickNameChoseong = "";
            nickNameChoseongIndex = "";
        } else {
            nickName = name;
            nickNameChoseong = StringUtils.INSTANCE.toCompatJamo(name);
            char c = nickNameChoseong.charAt(0);
            if (c >= 'a' && c <= 'z') {
                nickNameChoseongIndex = Character.toString((char) c);
            } else if (c >= 0x3131 && c <= 0x314e) {
                int cc = StringUtils.INSTANCE.getJamoMap().get(c);
                // A mapped value of 0 means there is no index, so the index falls back to "#".
                if (cc == 0) {
                    nickNameChoseongIndex = "#";
                } else {
                    nickNameChoseongIndex = Character.toString((char) cc);
                }
            } else {
                nickNameChoseongIndex = "#";
            }
        }
    }

    /**
     * Marks the friend as registered and adopts the id before reading any keys. If nick or
     * profile_path is missing, getString throws JSONException with those two fields already
     * changed. A non-empty nick replaces nickName without recomputing the index fields.
     */
    public void applyFriendInfo(long id, JSONObject jsonObject) throws JSONException {
        registered = true;
        serverId = id;
        String nick = jsonObject.getString("nick");
        if (!TextUtils.isEmpty(nick)) {
            nickName = nick;
        }
        resolveProfileImage(id, jsonObject.getString("profile_path"), false);
        // The resolved path string is kept, but any file already present at that path is removed.
        if (!TextUtils.isEmpty(profileImagePath)) {
            File f = new File(profileImagePath);
            if (f.exists()) {
                f.delete();
            }
        }
        if (jsonObject.has("id")) {
            String s1 = jsonObject.getString("id");
            if (s1 != null) {
                userId = s1;
            }
        }
    }

    /**
     * Deletes the current image file before resolving the new path, because deleteProfileImage
     * reads profileImagePath and resolveProfileImage then overwrites it. The nickname goes through
     * setNickName, so an empty nick clears the name fields.
     */
    public void applyRelationship(long nowTime, JSONObject jsonObject) throws JSONException {
        this.setNickName(jsonObject.getString("nick"));
        deleteProfileImage();
        resolveProfileImage(serverId, jsonObject.getString("profile_path"), true);
        memo = "";
        DateFormat dateFormat = AppConstants.dateTimeZoneFormat;
        relationshipDate = TimeSource.now.getTime();

        if (jsonObject.has("relationship_date")) {
            String s = jsonObject.getString("relationship_date");
            if (s != null && s.length() > 0) {
                // A fixed +09:00 offset is appended before parsing with the shared zone-aware
                // format. A parse failure only prints the stack trace, and relationshipDate keeps
                // the current time.
                s += " GMT+09:00";
                try {
                    relationshipDate = dateFormat.parse(s).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        updateDate = nowTime;
    }

    /**
     * The old local path is captured before resolveProfileImage overwrites it, so that file can
     * still be deleted if the server's update_date turns out to be newer. An empty nick keeps the
     * current name.
     */
    public void updateFromServer(long friendId, JSONObject jsonObject) throws JSONException {
        DateFormat dateFormat = AppConstants.dateTimeZoneFormat;
        String nick = jsonObject.getString("nick");
        if (nick.length() > 0) {
            setNickName(nick);
        }
        String oldImagePath = getProfileImagePath();
        resolveProfileImage(friendId, jsonObject.getString("profile_path"), true);

        String s = jsonObject.getString("update_date");
        Date newUpdateDate = null;
        // An empty string or the literal text "null" leaves newUpdateDate null; a parse failure
        // does the same.
        if (s.length() > 0 && !s.equals("null")) {
            s += " GMT+09:00";
            try {
                newUpdateDate = dateFormat.parse(s);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        relationshipDate = TimeSource.now.getTime();
        if (jsonObject.has("relationship_date")) {
            s = jsonObject.getString("relationship_date");
            if (s != null && s.length() > 0) {
                s += " GMT+09:00";
                try {
                    relationshipDate = dateFormat.parse(s).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        if (serverId == -1) {
            serverId = friendId;
            if (newUpdateDate != null) {
                updateDate = newUpdateDate.getTime();
            }
        } else if (newUpdateDate != null && updateDate < newUpdateDate.getTime()) {
            deleteProfileImage(oldImagePath);
            updateDate = newUpdateDate.getTime();
        }
    }

    public Friend(long serverId) {
        this.serverId = serverId;
        setType(4);
        if (this.type == 4) {
            nickName = MyApplication.Companion.getAppContext().getString(R.string.friends_chat__unknown_friend);
        }
    }

    /**
     * Resets to 4 first, so any value outside 0 to 4, such as 7 or -1, leaves type at 4.
     */
    public void setType(int type) {
        this.type = 4;
        if (type == 0 || type == 1 || type == 2 || type == 3 || type == 4) {
            this.type = type;
        }
    }

    @Override
    public String toString() {
        return "FirendVo [id=" + serverId  + ", serverId=" + serverId  + ", _type=" + type
                + ", nickName=" + nickName
                + ", nickNameChoseong=" + nickNameChoseong
                + ", nickNameChoseongIndex=" + nickNameChoseongIndex
                + ", profileImageUrl=" + profileImageUrl
                + ", profileImagePath=" + profileImagePath
                + ", updateDate=" + DateUtils.INSTANCE.describeTimestamp(updateDate)
                + "relationshipDate=" + DateUtils.INSTANCE.describeTimestamp(relationshipDate)
                + "]";
    }

}
