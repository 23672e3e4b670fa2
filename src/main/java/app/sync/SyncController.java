/*
 * Runs a friend list sync for users whose friends feature is already active, as a queue of steps
 * with an optional progress dialog, and tells a SyncListener whether every step succeeded. start
 * resets the counters, shows the dialog, queues the steps and calls processNext. The
 * FriendSyncTask of each started step reports back through progressListener, whose onFinished
 * advances the progress base, counts failures and calls processNext again. When no step remains,
 * finish records the sync time and notifies the listener 300 ms later.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

import java.util.ArrayList;
import java.util.Date;

import kr.co.solrerio.android.solrerio.R;

import app.core.ExecutorTask;
import app.core.Logger2;

import app.chat.message.AppInfo;
import app.chat.message.DbManager;

import app.download.FriendSyncTask;

/**
 * 일반 동기화는 이 클래스에서 처리 
 */
public class SyncController {
	private Context context;
	AsyncTask task;
	SyncListener listener;
	private ProgressDialog progressDialog;
	private boolean showDialog;
	/**
	 * Begins at STATE_ERROR, which start requires; processNext then stores each dequeued step
	 * here, so one instance runs only once.
	 */
	private int state;
	/**
	 * Counts tasks that ended with a result other than 1; finish reports success only when this is
	 * 0.
	 */
	private int failCount;
	private static final int STATE_ERROR = 65280;
	private static final int STATE_CANCEL = 65281;
	private static final int STATE_FINISH = 65282;
	private static final int STATE_CLEAR_FRIENDS = 65283;
	private static final int STATE_INSERT_FRIENDS = 65284;
	
	/*
	 * 진행률 관련 변수
	 * 
	 * 진행 Action 타입이 여러개일경우 각 Action에 대한 진행률 표시시 각각의 진행률을 어느정도 비중으로 전체중 차지할지를 설정후 Action 하나가 끝날때마다 진행률 증가 적용
	 */
	private int progressBase; 	// 진행률 시작 기점
	private int progressStep; 	// 한개 Action에 대한 진행률이 얼마나 증가할지
	
	private final FriendSyncTask.ProgressListener progressListener = new FriendSyncTask.ProgressListener() {
		@Override
		public void onProgress(float progress) {
			if(progressDialog != null) {
				// Scales the fraction by the current step's weight and adds it to the base; a base
				// of 0, a step of 100 and a progress of 0.5 give 50.
				int currentProgress = progressBase + (int)(progressStep * progress);
				progressDialog.setProgress(currentProgress);
			}
		}

		@Override
		public void onFinished(final FriendSyncTask task, final int result) {
			
			// The finished step's full weight is added to the base so that the next step starts
			// where this one ended.
			if(progressDialog != null) {
				progressDialog.setProgress(progressBase + progressStep);
				progressBase += progressStep;
			}

			SyncController.this.task = null;
			
			// 1: 성공
			if(result != 1) {
				failCount++;
			}
			
			processNext();
		}
	};
	
	public static interface SyncListener {
		public void onFinished(boolean success);
	}

	public SyncController(Context context, boolean showDialog, SyncListener listener) {
		this.showDialog = showDialog;
		this.state = STATE_ERROR;
		this.listener = listener;
		this.context = context;
		this.queue = new ArrayList();
	}

	/**
	 * Holds step codes as boxed Integers, which are taken from the front in order.
	 */
	ArrayList queue;

	private void toggleDialog(boolean show) {
		// Does nothing unless a context exists and the caller asked for a dialog.
		if(context != null && showDialog) {
			if(show) {
				if(progressDialog == null) {
					String title = context.getResources().getString(R.string.setup__friends_management__msg_synchronizing);
					SpannableString ss1 = new SpannableString(title);
					ss1.setSpan(new AbsoluteSizeSpan(16, true), 0, ss1.length(), 0);

					progressDialog = new ProgressDialog(context);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMessage(ss1);
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
			} else {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
	}
	
	protected void finish() {
		Logger2.debug("STATE_FINISH");
		
		AppInfo appInfo = AppInfo.load();
		if(appInfo != null) {
			appInfo.updateSynchTime(new Date().getTime());
		}
		
		if(progressDialog != null) progressDialog.setProgress(100);
		
		toggleDialog(false);

		state = STATE_FINISH;
		
		if(task != null) {
			task.cancel(true);
			task = null;
		}
		
		if(listener != null) {
			listener.onFinished(failCount == 0);
			listener = null;
		}
	}

	protected boolean clearFriends() {
		return true;
	}
	protected boolean insertFriends() {
		Logger2.debug("synch:STATE_INSERT_FRIENDS");
		ExecutorTask syncTask = new FriendSyncTask(false, progressListener);
		task = syncTask;
		syncTask.executeParallel(new Void[0]);
		return true;
	}

	
	public void processNext() {
		task = null;

		boolean success = false;
		if(queue != null && queue.size() > 0) {
			// A step that returns true has started work and stops the loop, leaving its task's
			// onFinished to resume; a step that returns false has its weight added to the base at
			// once, and the next step is tried.
			while(!success && queue.size() > 0) {
				state = (Integer) queue.get(0);
				queue.remove(0);
				
				switch(state) {
				case STATE_CLEAR_FRIENDS:
					success = clearFriends();
					progressStep = 0;
					break;
					
				case STATE_INSERT_FRIENDS:
					success = insertFriends();
					progressStep = 100;
					break;
					
				}
				
				if(success) break;
				
				progressBase += progressStep;
				if(progressDialog != null) {
					progressDialog.setProgress(progressBase);
				}
			}
		}

		// With nothing started and the queue empty, the bar is filled and finish runs 300 ms later
		// on this thread's looper.
		if(!success && (queue == null || queue.size() == 0)) {
			if(progressDialog != null) progressDialog.setProgress(100);
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 300);
		}
	}

	public void enqueueInsert() {
		// Replaces any pending steps with a single insert step.
		queue.clear();
		if(!showDialog) {
			queue.add(STATE_INSERT_FRIENDS);

		} else {
			queue.add(STATE_INSERT_FRIENDS);
		}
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

			// Requires the friends feature to be active.
			if(appInfo == null || !appInfo.isFriendsActivation()) {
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
			
			progressBase = 0;
			progressStep = 0;
			failCount = 0;
			
			toggleDialog(true);
			
			enqueueInsert();
			
			processNext();
			
		} while(false);

		return success;
	}

	public void cancel(boolean forceCancel) {
		toggleDialog(false);

		state = STATE_CANCEL;

		if(task != null) {
			task.cancel(true);
			task = null;
		}

		if(!forceCancel) {
			if(listener != null) {
				listener.onFinished(false);
				listener = null;
			}
		}
	}
}
