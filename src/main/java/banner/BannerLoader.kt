/*
 * Coordinates one banner load. start runs BannerListTask; validateDownload then keeps local images
 * whose hash matches and removes every other file from the banner directory; startDownload
 * publishes the list on the main thread and calls the finish listener. state tracks progress as -1
 * idle, 0 loading and 1 done. Each step rechecks state together with the scope's job, so reset or
 * cancelTasks stops the chain between steps.
 */
package banner

import app.common.FileStore
import app.common2.FinishListener
import app.common2.ValueCallback2
import app.core.SyLog
import app.model.EventBannerInfo
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BannerLoader: CoroutineScope {
    private var job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    // keeps local files whose hash still matches, deletes the rest of the directory
    private fun validateDownload(banners: List<EventBannerInfo>, dirPath: String) {
        val localFileNames = HashSet<String>()
        banners.forEach {
            val path = it.localFilePath
            val file = File(path)
            if(file.exists()) {
                val hash = FileStore.computeFileHash(path)
                if (it.fileHash != hash) {
                    SyLog.debug("changed banner(id:${it.eventId}). need re-download")
                } else {
                    localFileNames.add(it.localFileName)
                }
            }
        }
        // Rechecks the loader's job and state after hashing, so a reset during hashing stops
        // before anything is deleted.
        if(!isActive || state != 0) { return }
        val oldDir = File(dirPath)
        // A missing or hash-mismatched file is left out of the keep set and is deleted here.
        // listFiles returns null for a missing directory, which skips deletion.
        oldDir.listFiles()?.forEach { file ->
            if(!localFileNames.contains(file.name)) {
                file.delete()
                SyLog.debug("deleted old : ${file.name}")
            }
        }
        if(!isActive || state != 0) { return }
        launch(Dispatchers.Main) {
            if(isActive && state == 0) { startDownload(banners) }
        }
    }

    private fun cancelTasks() {
        cancel()
        task?.cancel(true)
        task = null
    }

    private fun startDownload(banners: List<EventBannerInfo>? = null) {
        cancelTasks()
        if(finishListener == null) { return }
        // cancelTasks has cancelled the old job, and a coroutine launched on a cancelled job never
        // runs its body, so a fresh Job is needed before launching.
        job = Job()
        launch {
            // A null list, as passed from start when the load is already done, only re-notifies
            // the new listener with the banners kept from before.
            banners?.let {
                this@BannerLoader.banners = it
                state = 1
            }
            finishListener?.onFinish()
            cancel()
        }
    }

    var banners: List<EventBannerInfo> = ArrayList()
        private set
    var finishListener: FinishListener? = null
        private set
    var task: BannerListTask? = null
    var state = -1
        private set

    fun start(finishListener: FinishListener) {
        when(state) {
            1 -> {
                SyLog.debug("already completed")
                this.finishListener = finishListener
                startDownload()
                return
            }
            0 -> {
                SyLog.error("currently running")
                return
            }
            -1 -> {}  //정상 상태
            else -> {
                SyLog.error("not started : invalid state($state)")
                return
            }
        }

        state = 0
        this.finishListener = finishListener
        val listTask = BannerListTask(object : ValueCallback2 {
            override fun onResult(result: Int) {
                val t = task
                // Proceeds only if this load was not reset in the meantime. Hashing and file
                // deletion then run on the IO dispatcher, off the main thread.
                if (state == 0 && isActive && t != null) {
                    val banners = t.getBanners()
                    task = null
                    val dirPath =FileStore.getEventBannerPath()
                    launch(Dispatchers.IO) {
                        validateDownload(banners, dirPath)
                    }
                    return
                }

                this@BannerLoader.reset()
            }
        })
        task = listTask
        listTask.executeParallel()

    }

    fun reset() {
        cancelTasks()
        // A completed load keeps its banners and state 1, so a later start only re-notifies
        // instead of fetching again.
        if(state != 1) {
            state = -1
            banners = ArrayList()
        }
    }
}
