/*
 * Tracks whether the app is in the background or foreground by counting started activities through
 * lifecycle callbacks that configure registers. The callbacks and the query methods share the
 * state under the AppStateMonitor class lock. An optional PeriodicLogTask logs the current state
 * at a fixed interval. Until configure is called with enable true, the state stays NONE.
 */
package app.core

import android.app.Activity
import android.app.Application
import android.os.AsyncTask
import android.os.Bundle

object AppStateMonitor {

    enum class AppState {
        NONE,               // 상태 추적이 설정되지 않음
        BACKGROUND,     // 앱의 Activity가 stopped 상태 (백그라운드)
        RETURNED_TO_FOREGROUND, // 앱의 첫 Activity가 started 상태 (백그라운드 -> 포그라운드)
        FOREGROUND,     // 이미 started 상태인 Activity가 있는 상태 (포그라운드)
    }

    private var state: AppState = AppState.NONE
    private var tracker: ActivityTracker? = null
    private var task: PeriodicLogTask? = null

    fun getState(): AppState {return state}
    fun getTask(): PeriodicLogTask? {return task}

    fun setState(state: AppState){
        this.state = state
    }
    fun setTask(task: PeriodicLogTask?) {
        this.task = task
    }


    /**
     * Any earlier tracker is removed first: its callbacks are unregistered, the logging task is
     * cancelled and the state is reset to NONE. Only then, if enable is true, is a fresh tracker
     * registered, whose count starts at zero.
     */
    fun configure(application: Application, enable: Boolean) {
        if(tracker != null) {
            application.unregisterActivityLifecycleCallbacks(tracker)
            tracker = null
            restartTask(false, 0)
            synchronized(this::class.java) { state = AppState.NONE }
        }

        if(enable) {
            tracker = ActivityTracker()
            application.registerActivityLifecycleCallbacks(tracker)
        }
    }

    /**
     * NONE is treated as background, so an unconfigured monitor reports true.
     */
    fun isBackground(): Boolean {
        if(state == AppState.NONE) {
            SyLog.debug("no setup app BOF Status")
        }
        synchronized(this::class.java) {
            return state == AppState.NONE
                    || state == AppState.BACKGROUND
        }
    }

    /**
     * True only while the first activity has started after a return from zero started activities.
     */
    fun isReturnedToForeground(): Boolean {
        if(state == AppState.NONE) {
            SyLog.debug("no setup app BOF Status")
        }
        synchronized(this::class.java) {
            return state != AppState.NONE
                    && state == AppState.RETURNED_TO_FOREGROUND }
    }

    /**
     * Any running task is cancelled before a new one starts, so at most one is kept here.
     */
    fun restartTask(enable: Boolean, interval: Long) {
        task?.cancel(true)
        task = null

        if(enable) {
            task = PeriodicLogTask(interval)
            task!!.execute()
        }
    }

    private class ActivityTracker: Application.ActivityLifecycleCallbacks {
        /**
         * Number of activities started but not yet stopped.
         */
        private var activeCount = 0


        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
            synchronized(AppStateMonitor::class.java) {
                // For example, a count going from 0 to 1 gives RETURNED_TO_FOREGROUND and one
                // going from 1 to 2 gives FOREGROUND.
                activeCount++
                when(activeCount) {
                    1 -> {setState(AppState.RETURNED_TO_FOREGROUND)}
                    else -> { if(activeCount > 1) {
                        setState(AppState.FOREGROUND) }
                    }
                }
            }
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            synchronized(AppStateMonitor::class.java) {
                // Only a drop to zero sets BACKGROUND; a drop from 2 to 1 leaves FOREGROUND.
                activeCount--
                if(activeCount == 0) {
                    setState(AppState.BACKGROUND)
                }
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            // A destroy while no activity is started also cancels the logging task.
            if(activeCount == 0) {
                getTask()?.cancel(true)
                setTask(null)
            }

        }

    }

    class PeriodicLogTask(interval: Long): ExecutorTask<Void?, Void?, Void?>() {
        private var interval: Long = interval

        init {
            // A zero or negative interval falls back to 2000 ms.
            if(this.interval <= 0) {
                this.interval = 2000
            }
        }

        override fun doInBackground(vararg params : Void?) : Void? {
            while(!isCancelled) {
                try {
                    synchronized(AppStateMonitor::class.java) {
                        SyLog.debug("app bof : " + getState()!!.toString())
                    }
                    Thread.sleep(interval)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    break
                }
            }
            return null
        }
    }
}
