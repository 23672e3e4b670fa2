/*
 * Lets the user choose whether the contact list syncs automatically and whether game friends are
 * registered automatically, then starts a contact sync. On the first content resume it loads both
 * switches from stored settings; a stored auto-sync setting leads to a contact-permission request
 * instead of setting the switch directly. Switching auto-sync on always goes through
 * requestContactPermission, whose callback receives this activity, while switching it off is
 * stored at once. The sync manager lives in contactSync from startContactSync until onPause, which
 * stops it unless a permission request is under way.
 */
package kr.co.solrerio.android.solrerio.friends;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import common.lib.android.app.util.PermissionTask;

import kr.co.solrerio.android.solrerio.R;
import kr.co.solrerio.android.solrerio.base.BaseActivity;
import kr.co.solrerio.android.solrerio.core.AppSettings;
import kr.co.solrerio.android.solrerio.core.PermissionHelper;
import kr.co.solrerio.android.solrerio.core.account.AccountManager;

/** 
 * 친구 설정 액티비티
 * - @Class Name    : FriendsSetupActivity.java
 * - @Description   : 친구 설정 액티비티
 */
public class FriendsSetupActivity extends BaseActivity {

	/**
	 * 컨택트 싱크 이벤트 
	 */
	private ContactSyncManager.Listener syncListener = new ContactSyncCallback(this);
    /**
     * Holds a manager only after its start() succeeded; startContactSync replaces it and onPause
     * stops and clears it.
     */
    ContactSyncManager contactSync;

	/**
	 * Guards onContentResume so the switches are loaded from settings once per activity instance.
	 */
	private boolean			initialized = false;

	/**
	 * Its selected state is the auto-sync switch; onClickNext reads it to choose between
	 * recommending auto-sync and starting the sync.
	 */
	Button autoSynchButton;
	private Button gameFriendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTopTitle(R.string.top_title__friends_setup);
		setContentView(R.layout.friends_fm__setup_activity);

		autoSynchButton = (Button) findViewById(R.id.friends_fm__setup__btn_auto_synch);
		gameFriendButton = (Button) findViewById(R.id.friends_fm__setup__btn_auto_reg_game_friend);
	}

	@Override
	protected void onContentResume() {
		// 권한요청 진행중에는 패스
		if( permissionTask != null && permissionTask.isInProgress() ) return;

		// A permission task that was already created also blocks this, so coming back from the
		// permission prompt neither reloads the switches nor asks for permission again.
		if(initialized || permissionTask != null) return;
		initialized = true;

		gameFriendButton.setSelected( AccountManager.getInstance().isAutoRegGameFriend() );

		boolean isAutoSync = AppSettings.getInstance().isAutoSynch();
		if( AppSettings.getInstance().isAutoSynch() ) { // 친구목록 자동동기화
			// The switch is not set here; a stored on-state is routed through the permission
			// request first.
			requestContactPermission(false);

		} else {
			// isAutoSync is always false in this branch, so the switch is shown as off.
			autoSynchButton.setSelected(isAutoSync);
		}
	}

	/** 
	 * 다음 버튼 클릭
	 */
	public void onClickNext(View view) {
		if( !autoSynchButton.isSelected() ) { // 친구목록 자동동기화 권고
			// Accepting or declining is handled by the two listeners, which receive this activity;
			// cancelling the dialog does nothing.
			new AlertDialog.Builder(this)
			.setMessage(R.string.freinds_fm__setup__msg_recommend_auto_synch)
			.setPositiveButton(R.string.etc__yes, new EnableAutoSyncListener(this) )
			.setNegativeButton(R.string.etc__no, new DeclineAutoSyncListener(this) )
			.setOnCancelListener(null)
			.show();
		} else {
			startContactSync();
		}
	}

	/** 
	 * On/Off 버튼 클릭
	 */
	public void onClickOnOffButton(View view) {
		if(view.equals(autoSynchButton)) {
			// Turning on needs the contact permission first, and the switch itself is not selected
			// here.
			if( !autoSynchButton.isSelected() ) { // 클리어 -> 온 처리일때
				requestContactPermission(false);

			} else {  // 온 -> 클리어 처리일때
				autoSynchButton.setSelected(false);

				// Only the off direction is stored here; the on direction waits for the permission
				// result.
				AppSettings.getInstance().setAutoSynch(false);
				AppSettings.getInstance().save();
			}
			return;
		}

		if(view.equals(gameFriendButton)) {
			gameFriendButton.setSelected( !gameFriendButton.isSelected() );

			// The toggled state goes straight to AccountManager, without the save call used for
			// the auto-sync setting.
			AccountManager.getInstance().setAutoRegGameFriend(gameFriendButton.isSelected() );
			return;
		}
	}

	/** 
	 * 연락처 액세스 권한 요청
	 */
	PermissionTask permissionTask = null;
	/**
	 * Replaces permissionTask on every call; autoFinish is passed to the callback together with
	 * this activity, and every caller here passes false.
	 */
	private void requestContactPermission(boolean autoFinish) {
		permissionTask = PermissionHelper.request(this, new String[] {"android.permission.READ_CONTACTS"}, new PermissionResultCallback(this,autoFinish,this) );
		permissionTask.start();
	}

	/** 
	 * 주소록 동기화 시작
	 */
	final void startContactSync() {
		// A new manager is made on each call, all sharing the one syncListener.
		contactSync = new ContactSyncManager(this,syncListener);

		if( !contactSync.start() ) {
			new AlertDialog.Builder(this)
			.setMessage(R.string.freinds_fm__setup__msg_impossible_activation)
			.setNegativeButton(R.string.etc__ok, null)
			.show();
			// Cleared so that onPause finds nothing to stop after a failed start().
			contactSync = null;

		} else {
			// Keeps the display on while the sync runs.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// While a permission request is running, the prompt is what pauses the screen, so the sync
		// is left alone.
		if(permissionTask != null && permissionTask.isRequesting() ) return; // 권한 요청중
		if(contactSync != null) {
			// After stop(true) the field is cleared, so a new sync needs another call to
			// startContactSync.
			contactSync.stop(true);
			contactSync = null;
		}
	}

	@Override
	protected boolean isOptionEnabled() { return true; }

}
