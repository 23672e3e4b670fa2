/*
 * Holds the signed-in member's state in one lazily created instance. Login credentials are
 * persisted in the "PrefLoginUserData" preferences file, while member details, profile image paths
 * and banners live only in memory. SessionValidator decides whether the session is valid from
 * userId, mbNo, loginToken and its expiry, and several setters and deleteProfileImage do nothing
 * while the session is invalid. applyMemberInfo fills the member details from a login result and
 * reconciles the profile image file on disk. logout clears the session but keeps userId and the
 * autoLogin flag.
 */
package auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.home.MenuListManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model.LoginUserResult;

import app.util.DateUtils;

import app.util.HttpRequest;

import app.core.ExecutorTask;

import app.core.UiHelper;

import app.core.Logger2;

import app.chat.message.DbManager;

import app.common.PrefsHelper;

import app.common.FileStore;

import kotlin.Pair;

import kr.co.solrerio.android.solrerio.AppConfig;
import kr.co.solrerio.android.solrerio.MyApplication;
import kr.co.solrerio.android.solrerio.R;
import kr.co.solrerio.android.solrerio.ui.IntroActivity;
import kr.co.solrerio.android.solrerio.web.WebUrls;

/**
 * 로그인한 사용자의 정보
 *
 * 계속 로그인을 위한 아이디와 토큰, 로그인 화면을 벗어난 후 앱 내에서 사용할 회원 정보
 */
public class UserSession {

    /**
     * Volatile so that the double-checked creation in getInstance never hands another thread a
     * partly built session.
     */
    private static volatile UserSession instance;

    private String userId;              // 로그인 아이디
    private long mbNo;                  // 사용자 고유 번호
    private String loginToken;          // 계속 로그인을 위한 토큰
    private String accessToken;         // 액세스 토큰
    /**
     * Epoch milliseconds, checked through SessionValidator.isExpired.
     */
    private long loginTokenExpireTime;

    private boolean autoRegGameFriend;  // 게임 후 다른 유저 친구 등록 여부
    private long kakaoPushExpireTime;   // 카카오 푸시 알림수신 동의 만료 일자

    private String nickname;            // 닉네임
    private String homeNick;

    private int point;                  // 사용자의 보유 포인트
    private int coin;                   // 보유 코인
    private int memberType;             // 회원 타입

    private String profileUrl;          // 프로필 이미지 경로
    private long profileTime;           // 프로필 적용 시간
    private String profileImgFilePath;  // 경로 URL 과는 별개로, 실제 로컬에 저장된 프로필 이미지 파일 경로

    private List eventBanners;          // 이벤트 배너 목록
    /**
     * At most one update task is kept; starting a new one cancels the previous one first.
     */
    private UpdateUserDataTask updateTask; // 사용자 정보 업데이트 태스크

    private boolean autoLogin;          // 로그인 시 자동 로그인 여부 설정정보 저장

    /**
     * Both start as false here and are reset to false along with the rest of the member data.
     */
    private Boolean udrLessonReservation;
    private Boolean udrLessonPro;

    /**
     * Only autoLogin, userId, mbNo, the login token and its expiry, autoRegGameFriend and the push
     * expiry are persisted. Nickname, point, coin, member type, profile and event banners start at their
     * defaults on every launch until applyMemberInfo runs. On first run the defaults are written;
     * otherwise stored data is loaded and cleared again if auto login is off or the session is
     * invalid.
     */
    public UserSession() {
        eventBanners = new ArrayList();
        updateTask = null;
        autoLogin = true;
        userId = "";
        mbNo = 0;
        loginToken = "";
        accessToken = "";
        loginTokenExpireTime = 0;
        autoRegGameFriend = true;
        kakaoPushExpireTime = 0;
        nickname = "";
        homeNick = "";
        point = 0;
        coin = 0;
        memberType = -1;
        profileUrl = "";
        profileTime = 0;
        profileImgFilePath = "";
        udrLessonReservation = false;
        udrLessonPro = false;

        boolean fileExist = PrefsHelper.prefsFileExists(MyApplication.Companion.getAppContext(), "PrefLoginUserData");
        if (!fileExist) {
            saveUserData();
        } else {
            loadUserData();
            resetIfInvalid();
        }
    }

    /**
     * Keeps userId and autoLogin. Every other field is reset and the result written back, so the
     * cleared token is what the next launch loads.
     */
    private void resetIfInvalid() {
        // With autoLogin off, the condition is false whatever the data, so stored credentials are
        // always cleared at construction.
        if (!(autoLogin ? isUserDataValid() : false)) {
            // 자동 로그인이 아니거나, 유저 정보가 유효하지 않은 경우 사용자 정보를 초기화한다.
            mbNo = 0;
            loginToken = "";
            accessToken = "";
            loginTokenExpireTime = 0;
            autoRegGameFriend = true;
            kakaoPushExpireTime = 0;
            nickname = "";
            homeNick = "";
            point = 0;
            coin = 0;
            memberType = -1;
            profileUrl = "";
            profileTime = 0;
            profileImgFilePath = "";
            udrLessonReservation = false;
            udrLessonPro = false;
            eventBanners = new ArrayList();
            saveUserData();
        }
    }

    public static UserSession getInstance() {
        if (null == instance) {
            synchronized (UserSession.class) {
                if (null == instance) {
                    instance = new UserSession();
                }
            }
        }

        return instance;
    }

    public boolean logoutCheckLoggedIn() {
        if(!isUserDataValid()) {
            return false;
        }
        // 자동 로그인이 아닌 경우 체크 불필요
        if (!isAutoLogin()) {
            return false;
        }

        return SessionValidator.INSTANCE.isExpired(loginTokenExpireTime);
    }

    /**
     * DbManager's instance is closed and the FileStore login data cleared before the fields are
     * reset. saveUserData then persists the cleared token, while userId and autoLogin survive.
     */
    public void logout(boolean ignoreUpdateHomeBg) {
        DbManager.closeInstance();

        FileStore.INSTANCE.clearLoginUser();
        MenuListManager.INSTANCE.clearLastLangCode();

        mbNo = 0;
        loginToken = "";
        accessToken = "";
        loginTokenExpireTime = 0;
        autoRegGameFriend = true;
        kakaoPushExpireTime = 0;
        nickname = "";
        homeNick = "";
        point = 0;
        coin = 0;
        memberType = -1;
        profileUrl = "";
        profileTime = 0;
        profileImgFilePath = "";
        udrLessonReservation = false;
        udrLessonPro = false;
        eventBanners = new ArrayList();
        saveUserData();

        // Passing true skips resetting IntroActivity's current app state; nothing happens either
        // when that state is null.
        if (!ignoreUpdateHomeBg) {
            IntroActivity.AppState appState = IntroActivity.getState();
            if (null != appState) {
                appState.resetCurrent();
            }
        }
    }

    public boolean isMemberPro() {
        // The default -1, like any value other than 1 or 2, gives false.
        return 1 == memberType || 2 == memberType;
    }

    // 액세스 토큰 관련 설정 **************************************************************************
    public void setAccessToken(String accessToken) {
        this.accessToken = null != accessToken ? accessToken : "";
    }

    public String getAccessToken() {
        return accessToken;
    }

    // 자동 로그인 설정 관련 **************************************************************************
    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    // 아이디 설정 관련 *******************************************************************************
    public void setUserId(String userId) {
        this.userId = null != userId ? userId : "";
    }

    public String getUserId() {
        // Returns "" while the session is invalid, whereas getUserIdOrEmpty returns the stored id
        // regardless, for example after logout.
        return isUserDataValid() ? getUserIdOrEmpty() : "";
    }

    public String getUserIdOrEmpty() {
        return nullToEmpty(this.userId);
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    // 로그인 정보, 친구정보 *******************************************************************************

    /**
     * 이벤트 배너 목록 설정
     *
     * @param eventBanners 이벤트 배너 목록
     */
    public void setEventBanners(List eventBanners) {
        // Null becomes an empty list; otherwise the caller's own list is kept, so later changes to
        // it show here.
        this.eventBanners = null != eventBanners ? eventBanners : new ArrayList();
    }

    public List getEventBanners() {
        return null != this.eventBanners ? this.eventBanners : new ArrayList();
    }

    /**
     * 로그인 정보가 유효한지 체크한다.
     *
     * @return 유효하면 true 리턴
     */
    public boolean isUserDataValid() {
        return SessionValidator.INSTANCE.isValidLogin(userId, mbNo, loginToken, loginTokenExpireTime);
    }

    // 자동 친구, 회원 타입 *******************************************************************************
    public boolean isAutoRegGameFriend() {
        return autoRegGameFriend;
    }

    // 회원 타입
    public int getMemberType() {
        return memberType;
    }

    // 게임 후 다른 사용자를 자동으로 친구로 등록할지 설정 및 저장
    public void setAutoRegGameFriend(boolean use) {
        // Returns early when the value is unchanged, so no preference write and no server request
        // happen.
        if (autoRegGameFriend == use) {
            return;
        }

        autoRegGameFriend = use;

        Context context = MyApplication.Companion.getAppContext();
        SharedPreferences pref = context.getSharedPreferences("PrefLoginUserData", 0);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("UserAutoRegGameFriend", autoRegGameFriend);
        editor.apply();

        // Any earlier task is asked to cancel before a new one starts with the current accessToken
        // and flag.
        if (null != updateTask) {
            updateTask.cancel(true);
            updateTask = null;
        }

        updateTask = new UpdateUserDataTask(accessToken, autoRegGameFriend);
        updateTask.executeTask(new Void[0]);
    }

    /**
     * Copies the token and flag at construction, so later changes to the session do not alter a
     * request already created.
     */
    private static class UpdateUserDataTask extends ExecutorTask<Object, Object, Object> {

        private String accessToken;
        private boolean autoRegGameFriend;

        UpdateUserDataTask(String accessToken, boolean autoRegGameFriend) {
            this.accessToken = accessToken;
            this.autoRegGameFriend = autoRegGameFriend;
        }

        // 서버에 자동 친구 등록 설정 반영
        protected Void updateUserData(Void... params) {
            String url = WebUrls.getPageUrl(R.string.url_svc__v2__update_user_data).url;
            // The server receives the flag as 1 or 0.
            int autoRegGameFriendToInt = autoRegGameFriend ? 1 : 0;
            HttpRequest.RequestParams requestParams = new HttpRequest.RequestParams();
            requestParams.put("access_token", accessToken, -1);
            requestParams.put("auto_reg_game_friend", autoRegGameFriendToInt, -1);
            HttpRequest httpRequest = new HttpRequest(url, requestParams);
            // The request is built before this check; when the device is offline it is never sent,
            // and nothing here schedules a retry.
            if (app.util.DeviceHelper.INSTANCE.getNetworkType(MyApplication.Companion.getAppContext()) == app.util.DeviceHelper.NetworkType.Offline) {
                return null;
            }

            httpRequest.send();
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return updateUserData((Void[]) params);
        }
    }

    // 사용자 자동 로그인 정보 재설정 후 저장
    public void saveUserData() {
        Context context = MyApplication.Companion.getAppContext();
        // Without an application context nothing is written, and the in-memory values stay
        // unsaved.
        if (null == context) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("PrefLoginUserData", 0);
        SharedPreferences.Editor editor = pref.edit();
        // Only these seven values are persisted; the access token, member details and profile data
        // exist only in memory.
        editor.putBoolean("AutoLogin", autoLogin);
        editor.putString("MbId", userId);
        editor.putLong("MbNo", mbNo);
        editor.putString("UserLoginToken", loginToken);
        editor.putLong("UserLoginTokenExpireTime", loginTokenExpireTime);
        editor.putBoolean("UserAutoRegGameFriend", autoRegGameFriend);
        editor.putLong("PkUdKakaoPushExpireDate", kakaoPushExpireTime);
        editor.apply();
    }

    /**
     * 로그인 정보 설정 및 저장
     *
     * @param userId              게임 아이디
     * @param loginToken          재로그인을 위한 토큰
     * @param loginTokenExpireTime 토큰 만료 시간
     */
    public void setLoginInfo(String userId, long mbNo, String loginToken, long loginTokenExpireTime) {
        // The access token is emptied here, and the new login data is written immediately.
        setUserId(userId);
        this.mbNo = mbNo;
        this.loginToken = loginToken;
        this.accessToken = "";
        this.loginTokenExpireTime = loginTokenExpireTime;

        saveUserData();
    }

    public long getMbNo() {
        return mbNo;
    }

    public String getLoginToken() {
        return nullToEmpty(loginToken);
    }

    public long getLoginTokenExpireTime() {
        return loginTokenExpireTime;
    }

    /**
     * 카카오 푸시 알림수신 동의 만료시간 설정 및 저장
     *
     * @param kakaoPushExpireTime 푸시 만료 시간
     */
    public void setKakaoPushExpireTime(long kakaoPushExpireTime) {
        this.kakaoPushExpireTime = kakaoPushExpireTime;

        Context context = MyApplication.Companion.getAppContext();
        SharedPreferences pref = context.getSharedPreferences("PrefLoginUserData", 0);

        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("PkUdKakaoPushExpireDate", this.kakaoPushExpireTime);
        editor.apply();
    }

    /**
     * 카카오 푸시 알림수신 동의 해야하는지 체크
     *
     * @return true 리턴시 카카오 푸시 동의 필요
     */
    public boolean isKakaoPushExpired() {
        long diffTime = kakaoPushExpireTime - System.currentTimeMillis();
        // An unset expiry (0 or negative) counts as expired. An expiry 1 ms in the past gives a
        // diffTime of -1, which is also expired, while an expiry equal to now is not.
        return kakaoPushExpireTime <= 0 || diffTime < 0;
    }


    /**
     * 사용자 로컬 데이터 로딩
     */
    protected void loadUserData() {
        Context context = MyApplication.Companion.getAppContext();
        if (null == context) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("PrefLoginUserData", 0);
        // These defaults match the constructor's, so a missing key yields the same state as a
        // fresh install.
        autoLogin = pref.getBoolean("AutoLogin", true);
        userId = pref.getString("MbId", "");
        mbNo = pref.getLong("MbNo", 0);
        loginToken = pref.getString("UserLoginToken", "");
        loginTokenExpireTime = pref.getLong("UserLoginTokenExpireTime", 0);
        autoRegGameFriend = pref.getBoolean("UserAutoRegGameFriend", true);
        kakaoPushExpireTime = pref.getLong("PkUdKakaoPushExpireDate", 0);
    }

    public String getNickname() {
        return nickname;
    }

    public String getHomeNick() {
        return homeNick;
    }

    public int getPoint() {
        return point;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        // Coin, nickname and point updates are ignored while the session is invalid, for example
        // after logout.
        if(!isUserDataValid()) {
            return;
        }
        this.coin = coin;
    }

    public void setNickname(String nickname) {
        if(!isUserDataValid()) {
            return;
        }
        this.nickname = nickname;
    }

    public void setPoint(int point) {
        if(!isUserDataValid()) {
            return;
        }
        this.point = point;
    }

    public void applyMemberInfo(LoginUserResult r) {
        // 회원 기본정보(닉네임, 포인트) 적용
        nickname = nullToEmpty(r.getNickName());
        // r must be non-null. These fields are set without the validity check the single-field
        // setters use. The lesson reservation is the exception, because setUdrLessonReservation
        // ignores its value while the session is invalid.
        homeNick = nullToEmpty(r.getHomeNick());
        point = r.getPoint();
        coin = r.getCoin();
        memberType = r.getMemberType();
        setUdrLessonReservation(r.getShopUdrManagertype());
        udrLessonPro = r.isUdrLessonsPro();

        // 프로필 적용
        final String newProfileUrl = r.getProfileUrl();
        // 경로 적용
        boolean bChangedProfile = false;
        String newUrlVal = newProfileUrl;
        FileStore fs = FileStore.INSTANCE;
        // The pair's first value says whether the URL is usable and its second is the local save
        // path; an unusable URL is kept as "".
        Pair profileInfo = fs.buildProfileImagePath(mbNo, newUrlVal, true); // <Boolean: 유효성, String: 저장 경로>
        boolean isValidUrl = (boolean) profileInfo.getFirst();
        if (!isValidUrl) {
            newUrlVal = "";
        }

        // 이전 경로와 비교
        boolean isUpdateDrawable = !profileUrl.equals(newUrlVal);
        profileUrl = newUrlVal;


        // 이미지 파일, 실제 이미지 경로
        File fileProfile = null;
        UiHelper helper = UiHelper.INSTANCE;
        String currentProfileImagePath = helper.nullToEmpty(profileImgFilePath);
        // fileProfile points at the previously saved image, when a path was recorded.
        if (!TextUtils.isEmpty(currentProfileImagePath)) {
            fileProfile = new File(currentProfileImagePath);
        }

        // 파일경로 설정
        String savePath = (String) profileInfo.getSecond();
        long newProfileTime = 0L;
        // With no save path, the stored path and time are cleared, and an existing old file counts
        // as changed so that it is deleted below.
        if (TextUtils.isEmpty(savePath)) {
            bChangedProfile = false;
            newProfileTime = 0L;
            profileImgFilePath = "";
            if(fileProfile != null && fileProfile.exists()){
                bChangedProfile |= true;
            }
        } else {
            // The server time is in seconds, while File.lastModified uses milliseconds; for
            // example, 100 becomes 100000.
            newProfileTime = r.getProfileTime() * 1000L;
            profileImgFilePath = savePath;
            // 파일경로 및 변경여부 설정
            bChangedProfile = currentProfileImagePath.equals(savePath) ? false : true;
            if (fileProfile != null && fileProfile.exists()) {
                bChangedProfile |= newProfileTime > fileProfile.lastModified();
            }
        }
        profileTime = newProfileTime;

        // 사용되지 않는 프로필 이미지 삭제
        if (fileProfile != null && (isUpdateDrawable || bChangedProfile)) {
            Logger2.debug("delete old profile");
            fileProfile.delete();
        }
    }

    public void setUdrLessonReservation(int udrLessonReservationValue) {
        if(!isUserDataValid()) {
            return;
        }
        // Only 1 means enabled; every other value means disabled.
        boolean newUdrLessonReservation = (1 == udrLessonReservationValue);
        // A change of value clears the cached menu language code in MenuListManager.
        if(newUdrLessonReservation != udrLessonReservation) {
            MenuListManager.INSTANCE.clearLastLangCode();
        }
        udrLessonReservation = newUdrLessonReservation;
        if (!udrLessonReservation) {
            AppConfig cfg = AppConfig.INSTANCE;
            // When AppConfig's extra menu flag is on, reservation is forced on even if the server
            // value is off.
            if (cfg.getExtraMenu()) {
                udrLessonReservation = true;
            }
        }
    }

    public Boolean getUdrLessonReservation() {
        return udrLessonReservation;
    }

    public void saveAutoRegGameFriend(boolean value) {
        // Unlike setAutoRegGameFriend, this writes the value even when it is unchanged and sends
        // nothing to the server.
        autoRegGameFriend = value;

        Context context = MyApplication.Companion.getAppContext();
        SharedPreferences pref = context.getSharedPreferences("PrefLoginUserData", 0);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("UserAutoRegGameFriend", autoRegGameFriend);
        editor.apply();
    }

    /**
     * @return 로컬에 저장된 프로필 이미지 파일 경로
     */
    public String getProfileImgFilePath() {
        return profileImgFilePath;
    }

    /**
     * @return 프로필 이미지 다운로드 URL
     */
    public String getProfileUrl() {
        return profileUrl;
    }

    public void deleteProfileImage() {
        if(!isUserDataValid()) {
            return;
        }

        // The path field is not cleared after the delete, so getProfileImgFilePath still returns
        // it.
        if (TextUtils.isEmpty(profileImgFilePath)) {
            return;
        }
        File file = new File(profileImgFilePath);
        file.delete();
    }

    public Boolean getUdrLessonPro() {
        return udrLessonPro;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder(1024);
        buff.append("autoLogin: ").append(autoLogin).append("\n");
        buff.append("userId: ").append(userId).append("\n");
        buff.append("userMbNo: ").append(mbNo).append("\n");
        buff.append("loginToken: ").append(loginToken).append("\n");
        buff.append("accessToken: ").append(accessToken).append("\n");
        buff.append("loginTokenExpireTime: ").append(DateUtils.INSTANCE.describeTimestamp(loginTokenExpireTime)).append("\n");
        buff.append("userAutoRegGameFriend: ").append(autoRegGameFriend).append("\n");
        buff.append("userKakaoPushExpireTime: ").append(DateUtils.INSTANCE.describeTimestamp(kakaoPushExpireTime)).append("\n");
        buff.append("nickname: " + nickname + ", homeNick: " + homeNick + ", memberType: " + memberType).append("\n");
        buff.append("point: ").append(point).append("coin: ").append(coin).append("\n");
        buff.append("profileUrl: " + profileUrl).append("\n");
        buff.append("profileTime: " + DateUtils.INSTANCE.describeTimestamp(profileTime)).append("\n");
        buff.append("profileImgFilePath: " + profileImgFilePath).append("\n");
        buff.append("udrLessonReservation: " + udrLessonReservation + ", isUdrLessonPro: " + udrLessonPro);
        return buff.toString();
    }
}
