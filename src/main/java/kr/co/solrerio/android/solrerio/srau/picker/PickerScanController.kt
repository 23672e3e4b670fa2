/*
 * Refreshes the media store after files are picked, in three async steps: load the picked files
 * with OKFileLoader, collect stale paths in a background ScanTask, then pass those paths to
 * MediaScannerConnection. The running flag and step are checked at each handoff, so a result that
 * arrives out of order ends the run early. A DelayTask timeout guards the load (5 s) and the scan
 * (1 s per path). Every ending goes through notifyListener, which resets first and then calls the
 * listener. Because reset also clears the activity, configurations and listener, these are gone
 * for any later start.
 */
package kr.co.solrerio.android.solrerio.srau.picker

import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import androidx.fragment.app.FragmentActivity
import app.callback.TaskCallback
import app.core.ExecutorTask
import app.core.SyLog
import app.util.DelayTask
import com.jaiselrahman.filepicker.OKFileLoader
import com.jaiselrahman.filepicker.config.Configurations
import com.jaiselrahman.filepicker.model.MediaFile
import java.io.File

class PickerScanController(
    private var activity: FragmentActivity?, private var configurations: Configurations?,
    private var listener: Listener?
) {
    // Collects paths of missing picked files and of files under the root path that were not picked
    private class ScanTask : ExecutorTask<Void?, Void?, Void?>() {
        /**
         * Cleared on cancel and after delivery so the finished task no longer refers to the
         * controller.
         */
        private var owner: PickerScanController? = null
        private var files: ArrayList<MediaFile>? = null
        /**
         * Filled on the background thread and read in onPostExecute.
         */
        private val paths: MutableList<String> = ArrayList()


        fun setOwner(owner: PickerScanController?) {
            this.owner = owner
        }

        fun setFiles(files: ArrayList<MediaFile>?) {
            this.files = files
        }

        override fun onCancelled() {
            this.owner = null
        }

        override fun doInBackground(vararg params: Void?): Void? {
            val fileNames: MutableList<String> = ArrayList()
            // Example: picked a.mp4 (present) and b.mp4 (missing) add b.mp4's path and remember
            // "a.mp4". A root folder holding a.mp4 and c.mp4 then adds only c.mp4's path. Matching
            // is by file name alone, not by full path.
            for (file in this.files!!) {
                val f = File(file.path)
                if (!f.exists()) {
                    paths.add(f.absolutePath)
                    continue
                }
                fileNames.add(f.name)
            }
            val configurations: Configurations? = this.owner?.configurations
            val rootPath = configurations?.rootPath
            if (rootPath.isNullOrBlank()) {
                SyLog.warn("root path is empty")
            } else {
                // listFiles returns null for a path that is not a readable directory; then nothing
                // is added.
                val files = File(rootPath).listFiles()
                if (files != null) {
                    for (f in files) {
                        if (!fileNames.contains(f.name)) {
                            paths.add(f.absolutePath)
                        }
                    }
                }
            }
            return null
        }

        public override fun onPostExecute(result: Void?) {
            val o = this.owner
            this.owner = null
            // A cancelled task never starts a media scan.
            if (isCancelled) {
                return
            }
            o?.startMediaScan(paths)
        }
    }

    private var idleStep: Int = 0
    private val loadStep = 1
    private val filterStep = 2
    private val scanStep = 3
    /**
     * Moves idle → load → filter → scan; each callback checks that it arrives in the step it
     * expects.
     */
    private var step: Int = idleStep
    private var running: Boolean = false
    private var scanTask: ScanTask? = null
    /**
     * Number of scanned paths whose completion callback has not arrived yet.
     */
    private var pendingCount: Int = 0
    private var timeoutTask: DelayTask? = null
    private var handler: Handler? = null
    private var timeoutRunnable: Runnable? = null

    /**
     * Logs and returns false on a mismatch; callers treat that as the signal to end the run.
     */
    private fun checkState(expectedRunning: Boolean, expectedStep: Int): Boolean {
        if (this.running == expectedRunning && this.step == expectedStep) {
            return true
        }
        SyLog.info("invalid running state(isRunning:" + this.running + ", step:" + this.step + ")")
        return false
    }

    private fun startMediaScan(paths: List<String>) {
        this.scanTask = null
        // With nothing to scan, the listener is notified at once.
        if (!checkState(true, filterStep) || paths.isEmpty()) {
            notifyListener()
            return
        }
        SyLog.info("STEP_MEDIA_SCAN")
        this.step = scanStep
        this.pendingCount = paths.size
        // Example: 3 paths give a 3000 ms timeout. If it fires first, notifyListener resets the
        // state, so later scan callbacks fail checkState.
        startTimeout(pendingCount * 1000L)
        val arrayOfPaths: Array<String> = paths.toTypedArray<String>()
        MediaScannerConnection.scanFile(
            this.activity, arrayOfPaths, null
        ) { path, uri ->
            onMediaScanned(path, uri)
        }
    }

    private fun onMediaScanned(path: String?, uri: Uri?) {
        // After a reset the handler is null, so postFinish does nothing here.
        if (!checkState(true, scanStep)) {
            cancelTimeout()
            postFinish()
            return
        }
        this.pendingCount--
        if (pendingCount <= 0) {
            cancelTimeout()
            postFinish()
        }
    }

    private fun postFinish() {
        val h = this.handler
        val r = this.timeoutRunnable
        if (h != null && r != null) {
            h.post(r)
        }
    }

    private fun notifyListener() {
        val listener: Listener? = this.listener
        // The listener is copied first because reset clears the field; resetting before the
        // callback means any step that arrives later fails checkState.
        reset()
        listener?.onFinished()
    }

    private fun startTimeout(timeoutMS: Long) {
        cancelTimeout()
        this.timeoutTask = DelayTask(
            timeoutMS,
            object : TaskCallback {
                public override fun onTaskFinished(owner: AsyncTask<*, *, *>?, taskId: Int) {
                    notifyListener()
                }
            })
        timeoutTask!!.executeParallel()
    }

    private fun onTimeout() {
        notifyListener()
    }

    private fun onFilesLoaded(files: ArrayList<MediaFile>) {
        // Arrival of the files cancels the 5-second load timeout.
        cancelTimeout()
        if (!checkState(true, loadStep)) {
            notifyListener()
            return
        }
        this.step = filterStep
        this.scanTask = ScanTask()
        this.scanTask!!.setOwner(this)
        this.scanTask!!.setFiles(files)
        this.scanTask!!.executeParallel()
        this.activity!!.loaderManager.destroyLoader(0)
    }

    private fun cancelTimeout() {
        if (this.timeoutTask != null) {
            this.timeoutTask!!.cancel(true)
            this.timeoutTask = null
        }
    }

    fun start() {
        // A second start while a run is active is ignored.
        if (!checkState(false, idleStep)) {
            return
        }
        this.step = loadStep
        this.running = true
        this.pendingCount = 0
        // Handler() binds to the calling thread's Looper, so start must be called on a thread that
        // has one.
        this.handler = Handler()
        this.timeoutRunnable = Runnable { this.onTimeout() }
        startTimeout(5000)
        OKFileLoader.loadFiles(
            this.activity, { files: ArrayList<MediaFile> -> this.onFilesLoaded(files) },
            this.configurations, true
        )
    }

    fun reset() {
        this.activity = null
        this.configurations = null
        this.listener = null

        step = idleStep
        running = false
        pendingCount = 0
        // Its onPostExecute checks isCancelled, so a cancelled scan never starts.
        if (scanTask != null) {
            scanTask!!.cancel(true)
            scanTask = null
        }
        cancelTimeout()
        val h = this.handler
        val r = this.timeoutRunnable
        // Removes a completion that was posted but has not run yet, so it cannot notify after the
        // reset.
        if (h != null && r != null) {
            h.removeCallbacks(r)
        }
        this.handler = null
        this.timeoutRunnable = null
    }

    interface Listener {
        fun onFinished()
    }
}
