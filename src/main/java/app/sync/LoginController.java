/*
 * Runs a one-time friend list sync when the friends feature is not yet active, shows a horizontal
 * progress dialog and reports success or failure to a LoginListener. start checks the database,
 * the app info and the state, then launches a FriendSyncTask. The task's progress listener updates
 * the dialog and, when the task ends, calls finish or cancel after a short delay. finish and
 * cancel both stop any task, notify the listener at most once and dismiss the dialog.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

import java.util.Date;

import kr.co.solrerio.android.solrerio.R;

import app.core.ExecutorTask;
import app.core.Logger2;

import app.chat.message.AppInfo;
import app.chat.message.DbManager;
import app.chat.message.FriendDao;

import app.download.FriendSyncTask;

/**
 * 친구 기능 활성화 시 친구 목록 동기화를 진행하고 결과를 알려주는 Controller 클래스
 */
public class LoginController {
	
	Context context;
	AsyncTask task;
	LoginListener listener;
	ProgressDialog progressDialog;
	
	/**
	 * Begins at STATE_ERROR, the only value start accepts; nothing sets it back, so an instance
	 * can be started only once.
	 */
	private int state;
	private static final int STATE_ERROR = 240;
	private static final int STATE_CANCEL = 241;
	private static final int STATE_FINISH = 242;
	private static final int STATE_CHECK_AND_INSERT = 243;
	private static final int STATE_INSERT_FRIENDS = 244;
	
	/**
	 * 진행률 표시 시 보여질 시작 퍼센트 값
	 */
	private float startProgress = 0;

	public LoginController(Context context, LoginListener listener) {
		this.context = context;
		this.state = STATE_ERROR;
		this.listener = listener;
	}
	
	public static interface LoginListener {
		public void onFinished(boolean success);
	}
	
	private final FriendSyncTask.ProgressListener progressListener
	= new FriendSyncTask.ProgressListener() {
		@Override
		public void onProgress(float progress) {
			if(progressDialog != null) {
				// Maps the task's fraction onto the range from startProgress to 100; with
				// startProgress 0, a progress of 0.456 gives 45.6, which is cut to 45.
				float progress0 = 100f - startProgress;
				float progress1 = (float)(int)(progress0 * progress);
				float progress2 = startProgress + (float)(int)progress1;
				progressDialog.setProgress((int) progress2);
			}
		}

		@Override
		public void onFinished(final FriendSyncTask task, final int result) {
			
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					
					LoginController.this.task = null;
					
					// 1: 성공
					if(result == 1) {
						finish();
						
					} else {
						cancel(false);
					}
				}
			};
			
			// When a dialog is shown, the bar is filled and the outcome waits 300 ms so the full
			// bar is seen before dismissal; the Handler posts to the looper of the thread that
			// calls onFinished.
			int delay = 0;
			if(progressDialog != null) {
				progressDialog.setProgress(100);
				delay = 300;
			}
			
			new Handler().postDelayed(runnable, delay);
		}
	};

	private void showProgress(boolean show) {
		if(show) {
			if(context != null) {
				if(progressDialog == null) {
					progressDialog = new ProgressDialog(context);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					String title = context.getResources().getString(R.string.freinds_fm__setup__msg_activation_title);
					String msg = context.getResources().getString(R.string.freinds_fm__setup__msg_activation);

					SpannableString ss = new SpannableString(msg);
					// Sets the whole message to 16 dp; setCancelable(false) keeps the back key
					// from closing the dialog.
					ss.setSpan(new AbsoluteSizeSpan(16, true), 0, ss.length(), 0);

					progressDialog.setTitle(title);
					progressDialog.setMessage(ss);
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
			}
			
		} else {
			if(progressDialog != null) {
				if(progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		}
	}
	
	protected void finish() {
		
		FriendDao friendDao = new FriendDao();
		
		boolean success = false;
		
		// A missing own profile after the sync counts as failure and resets the database;
		// otherwise the friends setting is saved as enabled with the current time.
		if(friendDao.getMyProfile() == null) {
			success = false;
			DbManager.getInstance().resetDb();
			
		} else {
			success = true;
			AppInfo appInfo = AppInfo.load();
			if(appInfo != null) appInfo.saveFriendsSettings(true, new Date().getTime());
		}
		
		state = STATE_FINISH;
		
		if(task != null) {
			task.cancel(true);
			task = null;
		}
		
		// Clearing the listener after the call means a later finish or cancel does not report
		// again.
		if(listener != null) {
			listener.onFinished(success);
			listener = null;
		}

		showProgress(false);
	}
	
	protected void startTask() {
		state = STATE_INSERT_FRIENDS;
		
		ExecutorTask syncTask = new FriendSyncTask(true, progressListener);
		task = syncTask;
		syncTask.executeSerial(new Void[0]);
	}

	protected void restart() {
		state = STATE_CHECK_AND_INSERT;
		
		startTask();
	}
	
	public boolean start() {
		DbManager dbManager = DbManager.getInstance();
		
		boolean success = false;
		
		do {
			
			if(dbManager == null) {
				Logger2.error("db fail");
				success = false;
				break;
			}
			
			
			AppInfo appInfo = AppInfo.load();
			
			// Refuses to run when the friends feature is already active.
			if(appInfo == null || appInfo.isFriendsActivation()) {
				Logger2.error("invalid app info");
				success = false;
				break;
			}
			
			if(state != STATE_ERROR) {
				Logger2.error("invalid state:" + state);
				success = false;
				break;
			}
			
			success = true;
			
			// The task starts before the dialog exists, and the null check drops any progress
			// calls made before the dialog is shown.
			restart();
			
			showProgress(true);
			
		} while(false);

		return success;
	}
	
	public void cancel(boolean forceCancel) {
		state = STATE_CANCEL;

		if(task != null) {
			task.cancel(true);
			task = null;
		}
		
		// A forced cancel skips the listener, so its owner is not told.
		if(!forceCancel) {
			if(listener != null) {
				listener.onFinished(false);
				listener = null;
			}
		}
		
		showProgress(false);
	}

}
