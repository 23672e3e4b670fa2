/*
 * Holds app-wide map and feature options in one lazily created instance backed by the
 * "PrefEtcOption" preferences file. Construction sets defaults, then either writes them when the
 * file is absent or loads stored values over them. The getters read in-memory fields. setCenter
 * and setFriendsAutoSynch change memory only, so savePreferences must run afterwards for those
 * values to survive a restart, while setUseSwingAnalysis writes its own key at once. Loading and
 * saving lock on the class object, the same lock getInstance takes while creating the instance.
 */
package app.common2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import app.util.StringUtils;

import app.common.PrefsHelper;

import app.model.LatLng;

import kr.co.solrerio.android.solrerio.MyApplication;

public class EtcOptions {

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private static volatile EtcOptions instance;

    private boolean friendsAutoSynch;

    /**
     * Last map center. It falls back to the coordinate used in the constructor and setCenter
     * whenever nothing is stored or null is given.
     */
    private LatLng center;
    private boolean useSwingAnalysis;

    private Context context;

    public EtcOptions() {
        friendsAutoSynch = false;
        center = new LatLng(37.40556, 127.152923);
        useSwingAnalysis = true;

        // The application context is read once here, and every later preferences access goes
        // through it.
        context = MyApplication.Companion.getAppContext();

        // On first run the file does not exist yet, so the defaults above are written; on later
        // runs the stored values replace them.
        boolean fileExist = PrefsHelper.prefsFileExists(context, "PrefEtcOption");
        if (!fileExist) {
            savePreferences();
        } else {
            loadPreferences();
        }
    }

    public static EtcOptions getInstance() {
        if (null == instance) {
            synchronized (EtcOptions.class) {
                if (null == instance) {
                    instance = new EtcOptions();
                }
            }
        }

        return instance;
    }

    public LatLng getCenter() {
        return center;
    }

    public boolean isFriendsAutoSynch() {
        return friendsAutoSynch;
    }

    public boolean isUseSwingAnalysis() {
        return useSwingAnalysis;
    }

    public void loadPreferences() {
        synchronized (EtcOptions.class) {
            SharedPreferences prefs = context.getSharedPreferences("PrefEtcOption", Context.MODE_PRIVATE);
            final String MAP_SEARCH_LAST_LAT = "MapSearchLastLat";
            final String MAP_SEARCH_LAST_LNG = "MapSearchLastLng";
            final String FILED_FRIENDS_AUTO_SYNCH = "FriendsAutoSynch";
            final String FILED_USE_SWING_ANALYSIS = "UseSwingAnalysis";

            String sLat = prefs.getString(MAP_SEARCH_LAST_LAT, "");
            String sLng = prefs.getString(MAP_SEARCH_LAST_LNG, "");
            // The center is replaced only when both coordinates are stored; if either is missing,
            // the current center (the default at construction) stays.
            if (sLat.length() > 0 && sLng.length() > 0) {
                LatLng loc = new LatLng(
                        StringUtils.INSTANCE.parseDouble(sLat),
                        StringUtils.INSTANCE.parseDouble(sLng));
                center = loc;
            }

            // These fallback values equal the constructor defaults, so a missing key leaves
            // behaviour unchanged.
            friendsAutoSynch = prefs.getBoolean(FILED_FRIENDS_AUTO_SYNCH, false);
            useSwingAnalysis = prefs.getBoolean(FILED_USE_SWING_ANALYSIS, true);
        }
    }

    public void savePreferences() {
        synchronized (EtcOptions.class) {
            SharedPreferences prefs = context.getSharedPreferences("PrefEtcOption", Context.MODE_PRIVATE);
            final String MAP_SEARCH_LAST_LAT = "MapSearchLastLat";
            final String MAP_SEARCH_LAST_LNG = "MapSearchLastLng";
            final String FILED_FRIENDS_AUTO_SYNCH = "FriendsAutoSynch";
            final String FILED_USE_SWING_ANALYSIS = "UseSwingAnalysis";
            final String FILED_FRIENDS_AUTO_RECOMMEND = "FriendsAutoRecommend";

            SharedPreferences.Editor editor = prefs.edit();
            // Locale.US keeps the decimal separator a dot on any device locale, and eight decimals
            // keep the value close; for example, 37.40556 is stored as "37.40556000".
            editor.putString(MAP_SEARCH_LAST_LAT, String.format(Locale.US, "%.8f", center.getLatitude()));
            editor.putString(MAP_SEARCH_LAST_LNG, String.format(Locale.US, "%.8f", center.getLongitude()));
            editor.putBoolean(FILED_FRIENDS_AUTO_SYNCH, friendsAutoSynch);
            editor.putBoolean(FILED_USE_SWING_ANALYSIS, useSwingAnalysis);

            // 자동추천 설정값이 남아 있으면 제거
            if (prefs.contains(FILED_FRIENDS_AUTO_RECOMMEND)) {
                editor.remove(FILED_FRIENDS_AUTO_RECOMMEND);
            }

            // apply updates the in-memory preferences at once and writes the file in the
            // background, so a failed disk write is not reported here.
            editor.apply();
        }
    }

    public void setCenter(LatLng center) {
        // Null falls back to the default coordinate instead of leaving center null, which toString
        // and savePreferences dereference.
        this.center = null != center ? center : new LatLng(37.40556, 127.152923);
    }

    public void setFriendsAutoSynch(boolean isAutoSynch) {
        this.friendsAutoSynch = isAutoSynch;
    }

    /**
     * Unlike the other setters, this persists its key immediately, outside the class lock and
     * without touching the other stored values.
     */
    public void setUseSwingAnalysis(boolean useSwingAnalysis) {
        this.useSwingAnalysis = useSwingAnalysis;

        SharedPreferences prefs = context.getSharedPreferences("PrefEtcOption", Context.MODE_PRIVATE);
        final String FILED_USE_SWING_ANALYSIS = "UseSwingAnalysis";

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FILED_USE_SWING_ANALYSIS, this.useSwingAnalysis);
        editor.apply();
    }

    public String toString() {
        StringBuilder buff = new StringBuilder(256);
        buff.append("map center lat: " + String.format(Locale.US, "%.8f", center.getLatitude())).append('\n');
        buff.append("map center lng: " + String.format(Locale.US, "%.8f", center.getLongitude())).append('\n');
        buff.append("friends auto contact synch: ").append(friendsAutoSynch).append('\n');
        buff.append("use swing analysys: ").append(useSwingAnalysis).append('\n');
        return buff.toString();
    }
}
