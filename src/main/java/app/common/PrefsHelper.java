/*
 * Reads, writes and wipes the app's SharedPreferences files. Getters and setters for the temporary
 * badge count and the last received room id share the "PrefTempData" file and reach it through the
 * application context. clearPrefs and prefsFileExists take a Context and find files at "<data
 * dir>/shared_prefs/<name>.xml".
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import kr.co.solrerio.android.solrerio.MyApplication;

public abstract class PrefsHelper {
	/**
	 * Returns 0 when no badge count has been stored.
	 */
	public static int getTempBadgeCount() {
		Context context = MyApplication.Companion.getAppContext();
		SharedPreferences tempPref = context.getSharedPreferences("PrefTempData", Context.MODE_PRIVATE);

		return tempPref.getInt("TempAppBadgeCount", 0);
	}

	/**
	 * Wipes each of the ten named files in turn through clearPrefs.
	 */
	public static void clearAllPrefs() {
		String[] prefsFiles = {"PrefAppData",
				"PrefLoginUserData",
				"PrefEtcOption",
				"PrefEtcData",
				"PrefTempData",
				"PrefNameGcm",
				"PrefSystemPush",
				"PrefUserData",
				"PrefSwingVideoRecordOption",
				"PrefRecentCcData"};

		Context context = MyApplication.Companion.getAppContext();

		for(String prefsFile : prefsFiles) {
			clearPrefs(context, prefsFile);
		}
	}

	public static void clearPrefs(Context context, String prefsFile) {
		SharedPreferences pref = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);

		// Clearing through the editor empties the values this SharedPreferences instance holds in
		// memory; deleting the .xml file and its .bak file then removes the stored copy and its
		// backup from disk.
		pref.edit().clear().apply();

		String prefsPath = context.getFilesDir().getParent() + "/shared_prefs/" + prefsFile + ".xml";
		String backupPrefsPath = context.getFilesDir().getParent() + "/shared_prefs/" + prefsFile + ".bak";

		new File(prefsPath).delete();
		new File(backupPrefsPath).delete();
	}

	public static long getLastRecvRoomId() {
		Context context = MyApplication.Companion.getAppContext();
		SharedPreferences tempPref = context.getSharedPreferences("PrefTempData", Context.MODE_PRIVATE);

		return tempPref.getLong("TempLastRecvMsgRoomId", 0L);
	}

	/**
	 * Checks only the .xml file, so a lone .bak file counts as absent.
	 */
	public static boolean prefsFileExists(Context context, String prefsFile) {
		String prefsPath = context.getFilesDir().getParent() + "/shared_prefs/" + prefsFile + ".xml";
		File prefsFileObj = new File(prefsPath);

		if(prefsFileObj.exists()) {
			return true;
		}

		return false;
	}

	//setter
	public static void setTempBadgeCount(int value) {
		Context context = MyApplication.Companion.getAppContext();
		SharedPreferences tempPref = context.getSharedPreferences("PrefTempData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = tempPref.edit();

		editor.putInt("TempAppBadgeCount", value);
		// apply writes to disk in the background, while reads through this SharedPreferences see
		// the new value at once.
		editor.apply();
	}

	public static void setLastRecvRoomId(long value) {
		Context context = MyApplication.Companion.getAppContext();
		SharedPreferences tempPref = context.getSharedPreferences("PrefTempData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = tempPref.edit();

		editor.putLong("TempLastRecvMsgRoomId", value);
		editor.apply();
	}
}
