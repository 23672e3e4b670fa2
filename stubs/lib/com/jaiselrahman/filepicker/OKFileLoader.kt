// Stand-in for the file picker's OKFileLoader (com.jaiselrahman:filepicker is not served by any
// registry): loader 0 of the activity's LoaderManager lists the configured folder (top level, newest
// first) into MediaFile items: files with one of the suffixes (when files are shown) and, when shown,
// images and videos by MIME type; nothing when the read permission is to be checked and is missing.
// A video's duration is read with MediaMetadataRetriever.
package com.jaiselrahman.filepicker

import android.Manifest
import android.app.Activity
import android.app.LoaderManager
import android.content.AsyncTaskLoader
import android.content.Loader
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import com.jaiselrahman.filepicker.config.Configurations
import com.jaiselrahman.filepicker.loader.FileResultCallback
import com.jaiselrahman.filepicker.model.MediaFile
import java.io.File

object OKFileLoader {
    private val READ = if (android.os.Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE

    @Suppress("DEPRECATION")
    fun loadFiles(activity: Activity?, callback: FileResultCallback, configs: Configurations?, restart: Boolean) {
        val context = activity!!.applicationContext
        val callbacks = object : LoaderManager.LoaderCallbacks<ArrayList<MediaFile>> {
            override fun onCreateLoader(id: Int, args: Bundle?) = object : AsyncTaskLoader<ArrayList<MediaFile>>(context) {
                override fun onStartLoading() = forceLoad()
                override fun loadInBackground() =
                    if (configs!!.isCheckPermission && ContextCompat.checkSelfPermission(context, READ) != PackageManager.PERMISSION_GRANTED) ArrayList()
                    else listFiles(configs)
            }
            override fun onLoadFinished(loader: Loader<ArrayList<MediaFile>>, data: ArrayList<MediaFile>) = callback.onResult(data)
            override fun onLoaderReset(loader: Loader<ArrayList<MediaFile>>) = Unit
        }
        if (restart) activity.loaderManager.restartLoader(0, null, callbacks)
        else activity.loaderManager.initLoader(0, null, callbacks)
    }

    private fun listFiles(configs: Configurations): ArrayList<MediaFile> {
        val files = configs.rootPath?.let { File(it).listFiles() } ?: return ArrayList()
        return files.filter { f ->
            val ext = f.extension.lowercase()
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: ""
            f.isFile && !(configs.isSkipZeroSizeFiles && f.length() == 0L) &&
                (configs.isShowFiles && ext in configs.suffixes || configs.isShowVideos && mime.startsWith("video/") ||
                    configs.isShowImages && mime.startsWith("image/"))
        }.sortedByDescending { it.lastModified() }
            .mapTo(ArrayList()) { MediaFile(it.absolutePath, it.length(), it.lastModified(), durationOf(it)) }
    }

    private fun durationOf(file: File): Long = try {
        MediaMetadataRetriever().run {
            try {
                setDataSource(file.absolutePath)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            } finally {
                release()
            }
        }
    } catch (e: RuntimeException) { // not a media file
        0L
    }
}
