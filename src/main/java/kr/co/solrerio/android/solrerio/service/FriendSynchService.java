/*
 * Runs friend synchronization as a queue of task codes chosen by mode, one task at a time. start
 * checks for a valid session and friend activation first. onStartCommand cancels everything on
 * restart or a mode change, builds a queue when none exists, and starts it only while taskType is
 * 0. Each finished SyncController calls runNextTask through the listener, and the chain ends with
 * stopSelf once the queue is empty or a worker fails to start.
 */
package kr.co.solrerio.android.solrerio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

import app.chat.message.AppInfo;
import app.core.ExecutorTask;
import app.sync.SyncController;
import auth.UserSession;
import kr.co.solrerio.android.solrerio.MyApplication;

/**
 * 모드에 따라 쌓인 친구 동기화 작업들을 차례로 실행한다.
 */

public class FriendSynchService extends Service {
    /**
     * Holds Integer task codes. Null means there is no queue, which makes the next onStartCommand
     * build one.
     */
    ArrayList pendingTasks;
    /**
     * 0 means a queue is built but not started, and 1 means cancelled. Otherwise it holds the code
     * last taken from the queue.
     */
    int taskType;

    int mode = 0;

    SyncController worker;
    ExecutorTask asyncTask;

    public static void start(int mode, boolean restart) {
        UserSession session = UserSession.getInstance();
        if (!session.isUserDataValid()) {
            return;
        }
        AppInfo appInfo = AppInfo.load();
        if (!appInfo.isFriendsActivation()) {
            return;
        }

        Context context = MyApplication.Companion.getAppContext();
        Intent intent = new Intent(context, FriendSynchService.class);
        intent.putExtra("mode", mode);
        intent.putExtra("restart", restart);
        context.startService(intent);
    }

    public static void stop() {
        Context context = MyApplication.Companion.getAppContext();
        if (null != context) {
            Intent intent = new Intent(context, FriendSynchService.class);
            context.stopService(intent);
        }
    }

    protected void cancelTasks() {
        // Runs on destroy and before a mode switch. It drops the queue so the next onStartCommand
        // rebuilds it.
        taskType = 1;

        if (null != pendingTasks) {
            pendingTasks.clear();
            pendingTasks = null;
        }

        if (null != asyncTask) {
            asyncTask.cancel(true);
            asyncTask = null;
        }

        if (null != worker) {
            worker.cancel(true);
        }
    }

    protected boolean isModeChanged(int newMode) {
        return newMode != mode;
    }

    protected void runNextTask() {
        asyncTask = null;
        worker = null;

        boolean stopSelf = false;
        if (null != pendingTasks && pendingTasks.size() > 0) {
            taskType = (Integer) pendingTasks.get(0);
            pendingTasks.remove(0);
            switch (taskType) {
                case 1:
                    break;
                case 2:
                    worker = new SyncController(getApplicationContext(), false, listener);
                    break;
            }

            do {
                if (null != asyncTask) {
                    asyncTask.executeTask(new Void[0]);
                    break;
                }

                // The service stops itself when a worker fails to start or the queue is empty.
                if (null != worker && !worker.start()) {
                    stopSelf = true;
                    break;
                }
            } while (false);
        } else {
            stopSelf = true;
        }

        if (stopSelf) {
            stopSelf();
        }
    }

    /**
     * 현재 모드에 맞춰 실행할 테스크 큐를 만든다.
     */
    protected void buildTaskQueue() {
        taskType = 0;
        pendingTasks = new ArrayList();
        // Modes 0 and 1 both queue one sync (code 2). Any other mode leaves the queue empty, so
        // runNextTask stops the service immediately.
        switch (mode) {
            case 0:
            case 1:
                pendingTasks.add(2);
                break;
        }
    }

    private SyncController.SyncListener listener = new SyncController.SyncListener() {
        @Override
        public void onFinished(boolean isBlocked) {
            runNextTask();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTasks();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int newMode = intent.getIntExtra("mode", 0);
        // A repeated start in the same mode leaves a running chain alone: pendingTasks is non-null
        // and taskType is no longer 0, so nothing restarts.
        if (intent.getBooleanExtra("restart", false) || isModeChanged(newMode)) {
            cancelTasks();
            mode = newMode;
        }
        if (null == pendingTasks) {
            buildTaskQueue();
        }
        if (taskType == 0) {
            runNextTask();
        }
        // If the process is killed the system does not recreate the service. A new instance starts
        // with no queue and builds one on its next start.
        return START_NOT_STICKY;
    }
}
