/*
 * Shows a multi-select grid of the mp4 videos under the public swing-video directory and lets the
 * user play one in the swing analysis screen, upload a batch, delete a batch or view one file's
 * details. On resume a media-read permission check runs, and once it is granted, startScan runs a
 * PickerScanController; when the scan finishes, loadFiles asks OKFileLoader for the file list and
 * onFilesLoaded refills the list the gallery adapter draws from. Selection callbacks from the
 * adapter keep the title's selected count current. Deletion runs in DeleteFilesTask off the main
 * thread behind a horizontal progress dialog, then rescans the paths and clears the selection.
 * onPause tears down the loader, upload, scan and delete work unless the pending permission
 * checker takes over the pause.
 */
package kr.co.solrerio.android.solrerio.srau.picker

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jaiselrahman.filepicker.OKFileLoader
import com.jaiselrahman.filepicker.adapter.FileGalleryAdapter
import com.jaiselrahman.filepicker.adapter.FileGalleryAdapter.ViewHolder
import com.jaiselrahman.filepicker.adapter.MultiSelectionAdapter
import com.jaiselrahman.filepicker.config.Configurations
import com.jaiselrahman.filepicker.loader.FileResultCallback
import com.jaiselrahman.filepicker.model.MediaFile
import com.jaiselrahman.filepicker.view.DividerItemDecoration

import app.base.BaseActivity
import app.common.FileStore
import app.common.PermissionDialogFactory
import app.core.DeviceFeatures
import app.core.ExecutorTask
import app.core.SyLog
import app.core.UiHelper
import app.progress.MyVideoUploader
import app.util.FileUtils
import app.util.PermissionChecker
import app.util.PermissionChecker.PermissionCallback

import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.min

import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.srau.SrauSwingAnalysisActivity
import kr.co.solrerio.android.solrerio.srau.record.VideoRecorderActivity

/**
 * Registers itself with the gallery adapter for selection events and for the camera tile click.
 */
class SwingVideoPickerActivity : BaseActivity(), MultiSelectionAdapter.OnSelectionListener<ViewHolder>, FileGalleryAdapter.OnCameraClickListener {
    /**
     * Holds the one scan in flight; startScan resets any earlier scan before creating a new one,
     * and stopScan resets and drops it.
     */
    private var scanner: PickerScanController? = null
    /**
     * Non-null while an upload runs; uploadFiles ignores new requests until the upload listener or
     * cancelUpload clears it.
     */
    private var uploadTask: MyVideoUploader? = null
    private var deleteTask: ExecutorTask<Void, Void, Void>? = null

    private lateinit var configs: Configurations
    private lateinit var loadingIndicator: ProgressBar
    private var progressDialog: ProgressDialog? = null
    private lateinit var galleryAdapter: FileGalleryAdapter
    /**
     * Pending permission check; set to null in its own callback, so the next onResumeSetup builds
     * a fresh request.
     */
    private var permissionRequest: PermissionChecker? = null

    /**
     * Despite its name, this is the full list of loaded files handed to the adapter in onCreate;
     * the user's selection lives in galleryAdapter.selectedItems.
     */
    private val selectedFiles = ArrayList<MediaFile>()

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    private val pathStateKey = "SisPath"
    private val uriStateKey = "SisUri"
    private val selectedStateKey = "SisSelectedMediaFiles"

    /**
     * Runs after a delete finishes: it unselects everything, redraws the grid, dismisses the
     * progress dialog and drops the finished task.
     */
    private fun clearSelection() {
        galleryAdapter.unSelectAll()
        galleryAdapter.notifyDataSetChanged()

        hideProgress()
        cancelDeleteTask()
    }

    private fun cancelDeleteTask() {
        deleteTask?.cancel(true)
        deleteTask = null
    }

    /**
     * Hides both kinds of progress that showProgress can show; nulling the field also makes
     * DeleteFilesTask.onProgressUpdate skip its update.
     */
    private fun hideProgress() {
        loadingIndicator.visibility = View.INVISIBLE

        val dlg = progressDialog
        if (dlg != null) {
            if (dlg.isShowing) {
                dlg.dismiss()
            }
            progressDialog = null
        }
    }

    private fun loadFiles() {
        // The file list arrives asynchronously in onFilesLoaded.
        OKFileLoader.loadFiles(this,
                FileResultCallback { files -> onFilesLoaded(files) },
                configs, true)
    }

    private fun onFilesLoaded(files: ArrayList<MediaFile>?) {
        // A null result empties the grid without touching the title.
        if (files == null) {
            selectedFiles.clear()

            galleryAdapter.notifyDataSetChanged()
            return
        }

        // The list is refilled in place because the adapter keeps this same instance; assigning a
        // new list would leave the grid showing the old contents.
        selectedFiles.clear()
        selectedFiles.addAll(files)
        galleryAdapter.notifyDataSetChanged()

        // Recomputes the title, since the count shown there comes from the adapter's current
        // selection.
        updateTitle2()
    }

    /**
     * Builds four HTML rows (name, size, play time, last modified) and lists them in an alert
     * dialog.
     */
    private fun showFileInfo(mFile: MediaFile) {
        val file = File(mFile.path)

        val contents = arrayOfNulls<CharSequence>(4)

        var str: String = String.format(Locale.US,
                "<br/><b><font color=\"#548ab0\">%s</font></b><br/><font color=\"#292929\">%s</font>",
                getString(R.string.srau__picker__file_info_name), file.name)
        contents[0] = Html.fromHtml(str)

        val fileSize = file.length()
        val szDisplayFileSize = FileUtils.formatFileSize(fileSize)
        str = String.format(Locale.US,
                "<br/><b><font color=\"#548ab0\">%s</font></b><br/><font color=\"#292929\">%s</font>",
                getString(R.string.srau__picker__file_info_size), szDisplayFileSize)
        contents[1] = Html.fromHtml(str)

        // The duration in milliseconds is formatted as a UTC clock time, so 83000 ms becomes
        // Date(83000), shown as 00:01:23.
        @SuppressLint("SimpleDateFormat")
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        val llDuration = mFile.duration
        val szDuration = sdf.format(Date(llDuration))

        str = String.format(Locale.US,
                "<br/><b><font color=\"#548ab0\">%s</font></b><br/><font color=\"#292929\">%s</font>",
                getString(R.string.srau__picker__file_info_play_time), szDuration)
        contents[2] = Html.fromHtml(str)

        // The date and time patterns come from string resources and are joined with a space.
        val sdf2 = SimpleDateFormat(
                getString(R.string.dateform__year_month_day), Locale.getDefault())
        val sdf3 = SimpleDateFormat(
                getString(R.string.dateform__apm_hour_minute), Locale.getDefault())
        val dt = Date(file.lastModified())
        val szLastModified = sdf2.format(dt) + " " + sdf3.format(dt)

        str = String.format(Locale.US,
                "<br/><b><font color=\"#548ab0\">%s</font></b><br/><font color=\"#292929\">%s</font>",
                getString(R.string.srau__picker__file_info_last_modified), szLastModified)
        contents[3] = Html.fromHtml(str)

        AlertDialog.Builder(this)
                .setTitle(R.string.srau__picker__menu_file_info)
                .setItems(contents, null)
                .setPositiveButton(R.string.etc__ok, null)
                .create()
                .show()
    }

    // 0: 로딩 인디케이터, 1: 가로 진행바 다이얼로그
    private fun showProgress(flag: Int) {
        // Clears whatever is showing first, so only one indicator is visible; any flag other than
        // 0 or 1 just hides everything.
        hideProgress()

        when (flag) {
            0 -> loadingIndicator.visibility = View.VISIBLE

            1 -> {
                val dlg = ProgressDialog(this)
                progressDialog = dlg

                dlg.setTitle(R.string.srau__picker__title_delete_file)
                dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                dlg.show()
            }
        }
    }

    private fun startScan() {
        // Stopping first keeps a second scan from running alongside the first.
        stopScan()

        showProgress(0)

        // 스캔이 끝나면 파일 목록을 다시 읽는다.
        val listener = object : PickerScanController.Listener {
            override fun onFinished() {
                // The scanner resets itself and the loading indicator is hidden before the file
                // list is reloaded.
                stopScan()

                loadFiles()
            }
        }

        val scanner = PickerScanController(this, configs, listener)
        // Kept in the field so that stopScan, including the one called from onPause, can reset it.
        this@SwingVideoPickerActivity.scanner = scanner
        scanner.start()
    }

    private fun stopScan() {
        hideProgress()

        scanner?.reset()
        scanner = null
    }

    private fun uploadFiles(filePaths: Array<String>) {
        // Only one upload at a time; a second request while one runs is dropped silently.
        if (uploadTask != null) {
            return
        }

        val filesUri: Array<Uri> = Array(filePaths.size) { Uri.fromFile(File(filePaths[it])) }

        var task = MyVideoUploader()
        uploadTask = task

        val listener = object : MyVideoUploader.UploadListener {
            override fun onFinished(isSuccess: Boolean) {
                // Cleared whether or not the upload succeeded, so another upload can start.
                uploadTask = null
            }
        }

        task.startUpload(this, filesUri, listener)
    }

    private fun cancelUpload() {
        uploadTask?.reset()
        uploadTask = null
    }

    /**
     * Holds the activity through a WeakReference; each UI callback goes through the activity
     * property and does nothing if the activity has been collected.
     */
    private class DeleteFilesTask(private val activityRef: WeakReference<SwingVideoPickerActivity>,
                                  private val files: ArrayList<MediaFile>)
        : ExecutorTask<Void, Void, Void>() {

        private val activity: SwingVideoPickerActivity?
            get() = activityRef.get()

        /**
         * Collects every path, directories included, for the media scan in onPostExecute.
         */
        private val scannedPaths = arrayOfNulls<String>(files.size)

        override fun doInBackground(vararg params: Void?): Void? {
            for (index in 0 until files.size) {
                val fileInfo = files[index]
                val path = fileInfo.path

                SyLog.debug("[$index]:${fileInfo.name}, path:$path")

                scannedPaths[index] = path

                val file = File(path)
                // Directories are neither deleted nor counted, so the progress bar advances once
                // per regular file only.
                if (file.isDirectory) {
                    continue
                }

                file.delete()

                // One progress step per file that a delete was attempted on.
                this.publishProgress()
            }

            return null
        }

        /**
         * Each published step adds one to the bar, whose max is the file count set in
         * onPreExecute.
         */
        override fun onProgressUpdate(vararg values: Void) {
            activity?.let {
                // The dialog may already have been dismissed by a finished scan; then nothing to update.
                val pd = it.progressDialog ?: return@let
                val progress = pd.progress
                pd.progress = progress + 1
            }
        }

        /**
         * Shows the dialog and stores it on the activity, so hideProgress and onProgressUpdate
         * reach the same instance; with 3 regular files the bar ends at 3 of 3.
         */
        override fun onPreExecute() {
            activity?.let {
                val pd = ProgressDialog(it)
                it.progressDialog = pd

                pd.setTitle(R.string.srau__picker__title_delete_file)
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                pd.max = files.size
                pd.show()
            }
        }

        override fun onPostExecute(result: Void?) {
            activity?.let {
                // Scanning the paths after deletion lets the media store drop its entries for the
                // removed files; clearSelection then dismisses the dialog.
                MediaScannerConnection.scanFile(it, scannedPaths, null, null)

                it.clearSelection()
                UiHelper.showResToast(it, R.string.etc__msg_complete_task)
            }
        }
    }

    /**
     * These selection events need no handling here; the ones below only refresh the title count.
     */
    override fun onSelectionBegin() {}
    override fun onMaxReached() {}
    override fun onSelectionEnd() {}

    override fun onUnSelectAll() {
        updateTitle2()
    }

    override fun onSelectAll() {
        updateTitle2()
    }

    override fun onSelected(holder: ViewHolder, position: Int) {
        updateTitle2()
    }

    override fun onUnSelected(holder: ViewHolder, position: Int) {
        updateTitle2()
    }

    override fun onCameraClick(isVideo: Boolean): Boolean {
        // The camera tile opens the video recorder screen.
        val intent = Intent(this, VideoRecorderActivity::class.java)
        startActivity(intent)

        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.srau__swing_video_picker_activity)

        setTitleResId(R.string.top_title__swing_video_picker)

        // The path shown is a display label made from a storage-name string plus
        // FileStore.videoDirPrefix; the picker's real root is getPublicSwingVideoDirPath.
        val prefix = getString(R.string.srau__main_storage)
        val path = prefix + FileStore.videoDirPrefix

        val tvPath = findViewById<TextView>(R.id.srau__svpa__tv_root_path)
        tvPath.text = path

        val rootPath = FileStore.getPublicSwingVideoDirPath()

        configs = Configurations.Builder()
                .setRootPath(rootPath)
                .setCheckPermission(false)

                .setShowImages(false)
                .setShowVideos(true)
                .enableVideoCapture(true)    // true로 설정해주지 않으면 카메라버튼이 보이지 않는다.

                .setShowFiles(true)
                .setSuffixes("mp4")

                .setSingleChoiceMode(false)
                .setMaxSelection(-1)
                .setSkipZeroSizeFiles(true)
                .build()

        val orientation = resources.configuration.orientation

        // Despite its name, this holds the span count for the current orientation.
        val landscapeSpanCount = if (Configuration.ORIENTATION_LANDSCAPE == orientation)
            configs.landscapeSpanCount else configs.portraitSpanCount

        var imageSize = configs.imageSize
        // With no configured size, a cell is the screen's shorter side divided by the portrait
        // span count: 1080 by 2340 with 3 spans gives 360.
        if (imageSize <= 0) {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            imageSize = min(size.x, size.y)
            imageSize /= configs.portraitSpanCount
        }

        val singleChoiceMode = configs.isSingleChoiceMode
        val showImageCapture = configs.isImageCaptureEnabled
        val showVideoCapture = configs.isVideoCaptureEnabled
        // The adapter draws from selectedFiles, which onFilesLoaded refills in place.
        galleryAdapter = FileGalleryAdapter(this, selectedFiles, imageSize, showImageCapture, showVideoCapture)
        galleryAdapter.enableSelection(true)
        galleryAdapter.enableSingleClickSelection(configs.isSingleClickSelection)
        galleryAdapter.setSingleChoiceMode(singleChoiceMode)
        // Single-choice mode caps the selection at one item; otherwise the configured maximum
        // applies.
        galleryAdapter.setMaxSelection(if (singleChoiceMode) 1 else configs.maxSelection)
        galleryAdapter.setSelectedItems(configs.selectedMediaFiles)
        galleryAdapter.setOnSelectionListener(this)
        galleryAdapter.setOnCameraClickListener(this)

        val recyclerView = findViewById<RecyclerView>(R.id.srau__svpa__rv_file_gallery)
        recyclerView.layoutManager = GridLayoutManager(this, landscapeSpanCount)
        recyclerView.adapter = galleryAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(this))
        recyclerView.itemAnimator = null

        // Late-initialized here, before any showProgress or hideProgress call coming from resume
        // callbacks or menus.
        loadingIndicator = findViewById(R.id.srau__pd_file_loading)
    }

    //--每-- 메뉴 --每--

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.srau__video_picker_menu, menu)
        return true
    }

    /**
     * Every handled item returns true, including the ones that only show a toast.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu__srau__picker__play_video -> {
                // Playing needs exactly one selected file; zero or more than one only shows a
                // toast.
                val selectedFiles = galleryAdapter.selectedItems
                if (selectedFiles.size == 0) {
                    UiHelper.showResToast(this, R.string.srau__picker__msg_need_to_select_one_file)
                    return true
                }

                if (selectedFiles.size > 1) {
                    UiHelper.showResToast(this, R.string.srau__picker__msg_only_select_one_file)
                    return true
                }

                val fileInfo = selectedFiles[0]
                val file = File(fileInfo.path)

                val intent = Intent(this@SwingVideoPickerActivity, SrauSwingAnalysisActivity::class.java)

                val packet = Uri.fromFile(file)
                intent.putExtra("IekSrauVideoUri", packet.toString())

                startActivity(intent)
            }
            R.id.menu__srau__picker__select_all -> galleryAdapter.selectAll()
            R.id.menu__srau__picker__deselect_all -> {
                galleryAdapter.unSelectAll()
                galleryAdapter.notifyDataSetChanged()
            }

            R.id.menu__srau__picker__upload_file -> {
                // Upload accepts 1 to maxFileCount files; with a limit of 5 and 6 selected, the
                // toast is the format string filled with 5.
                val maxUploadCount = MyVideoUploader.maxFileCount

                val selectedFiles = galleryAdapter.selectedItems
                if (selectedFiles.size == 0) {
                    UiHelper.showResToast(this, R.string.srau__picker__msg_need_to_select_one_file)
                } else if (selectedFiles.size > maxUploadCount) {
                    val strFormat = getString(R.string.srau__picker__msg_format_once_upload_file_max_count)
                    val str = String.format(Locale.US, strFormat, maxUploadCount)

                    UiHelper.showToast(this, str)
                } else {
                    // The selected files' paths are copied into an array in selection order.
                    val filesOnDevice = Array(selectedFiles.size) { "" }

                    selectedFiles.forEachIndexed { index, info -> filesOnDevice[index] = info.path }

                    uploadFiles(filesOnDevice)
                }
            }

            R.id.menu__srau__picker__delete_file -> {
                val selectedFiles = galleryAdapter.selectedItems
                if (selectedFiles.size == 0) {
                    UiHelper.showResToast(this, R.string.srau__picker__msg_need_to_select_one_file)
                    return true
                }

                val strFormat = getString(R.string.srau__picker__msg_format_check_delete_file)
                // The confirmation message includes the number of selected files.
                val str = String.format(Locale.US, strFormat, selectedFiles.size)

                AlertDialog.Builder(this)
                        .setMessage(str)
                        .setPositiveButton(R.string.etc__ok) { _, _ ->
                            deleteTask = DeleteFilesTask(WeakReference(this), selectedFiles)
                            deleteTask!!.executeParallel()
                        }
                        .setNegativeButton(R.string.etc__cancel, null)
                        .create()
                        .show()
            }

            // Details are shown only when exactly one file is selected.
            R.id.menu__srau__picker__file_info -> {
                val selectedFiles = galleryAdapter.selectedItems
                if (selectedFiles.size == 0) {
                    UiHelper.showResToast(this, R.string.srau__picker__msg_need_to_select_one_file)
                    return true
                }

                if (selectedFiles.size > 1) {
                    UiHelper.showResToast(this, R.string.srau__picker__msg_only_select_one_file)
                    return true
                }

                val selectedFile = selectedFiles[0]
                showFileInfo(selectedFile)
            }

            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    //--每-- 타이틀 --每--

    private fun updateTitle2() {
        // With nothing selected the plain title shows; with 3 selected it reads Title(3).
        val titleRes = R.string.top_title__swing_video_picker
        val titleText = getString(titleRes)
        val selected = galleryAdapter.selectedItems.size

        setTitleText(if (selected == 0) titleText else "$titleText($selected)")
    }

    //--每-- 라이프싸이클 --每--

    override fun onResumeSetup() {
        var task: PermissionChecker?

        task = permissionRequest
        // If an earlier checker reports that it is handling this resume, no new request is made.
        if (task != null && task.checkOnResume2()) {
            return
        }

        // Asks for READ_MEDIA_VIDEO when isAndroid13OrLaterAlt is true, otherwise
        // READ_EXTERNAL_STORAGE; each resume without a pending check starts a new check, and a
        // grant leads to a rescan.
        permissionRequest = PermissionDialogFactory.createPermissionDialog(this,
            if (DeviceFeatures.instance.isAndroid13OrLaterAlt()) arrayOf(
                Manifest.permission.READ_MEDIA_VIDEO
            ) else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            object : PermissionCallback{
                override fun onCheckFinished(
                    success: Boolean,
                    grantedPermissionSet: Set<String>,
                    deniedPermissionSet: Set<String>
                ) {
                    // Cleared before the result is read, so a denial also lets the next resume ask
                    // again.
                    permissionRequest = null
                    if(!success) {
                        return
                    }
                    startScan()
                }
            });
        permissionRequest?.check2()
    }

    override fun onPause() {
        super.onPause()

        // Destroys the loader with id 0 in the activity's LoaderManager.
        loaderManager.destroyLoader(0)

        // 권한요청 task가 있으면 돌리자.
        val task = permissionRequest
        // While the permission checker is handling the pause, the teardown below is skipped.
        if (task != null && task.checkOnPause2()) {
            return
        }

        // Leaving the screen cancels the upload, hides progress, resets the scan and cancels any
        // delete in progress.
        cancelUpload()

        hideProgress()
        stopScan()

        cancelDeleteTask()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saves the adapter's last captured file and URI and the user's selection, so they survive
        // recreation.
        val currentFile = galleryAdapter.lastCapturedFile
        if (currentFile != null) {
            outState.putString(pathStateKey, currentFile.absolutePath)
        }

        val uri = galleryAdapter.lastCapturedUri
        outState.putParcelable(uriStateKey, uri)

        // 사용자가 선택한 리스트를 저장
        outState.putParcelableArrayList(selectedStateKey, galleryAdapter.selectedItems)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        var uri: Uri?

        val path = savedInstanceState.getString(pathStateKey)
        if (path != null) {
            galleryAdapter.setLastCapturedFile(File(path))
        }

        uri = savedInstanceState.getParcelable(uriStateKey)
        if (uri != null) {
            galleryAdapter.setLastCapturedUri(uri)
        }

        val selectedFiles = savedInstanceState.getParcelableArrayList<MediaFile>(selectedStateKey)
        if (selectedFiles != null) {
            galleryAdapter.setSelectedItems(selectedFiles)
            galleryAdapter.notifyDataSetChanged()
        }
    }
}
