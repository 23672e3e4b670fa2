/*
 * Runs FTP work (connect, change directory, upload) on one background HandlerThread, keeping a
 * single logged-in FTPClient shared under a lock on this instance. Public calls check the
 * connection on the caller's thread, copy the client reference under the lock, then post the
 * network work to the worker's Handler. Each task fills an FtpResult and hands it to notifyResult,
 * which posts onStart to the main thread after 100 ms, while upload progress arrives through
 * onProgress. startWorker must run before connect, changeDirectory or upload, since they
 * dereference the handler with !!, and shutdown clears the handler, thread and client together.
 */
package app.progress

import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import kr.co.solrerio.android.solrerio.MyApplication
import org.apache.commons.net.PrintCommandListener
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPConnectionClosedException
import org.apache.commons.net.ftp.FTPReply
import app.common.UriHelper
import app.common.UriSchemes
import app.core.SyLog

class FtpManager {

    /**
     * Used as the byte size of the transfer buffer and of the client's buffer, so each read moves
     * at most 100,000 bytes.
     */
    val connectTimeout = 100 * 1000

    /**
     * Ids passed to FtpResult as taskType so listeners can tell which operation a result belongs
     * to.
     */
    interface TaskTypes {
        companion object TaskTypeIds {
            val connect: Int = 1
            val wmvList: Int = 2
            val download: Int = 3
            val upload: Int = 4
            val delete: Int = 5
            val fileList: Int = 6
            val changePath: Int = 7
        }
    }

    companion object TaskType {
        /**
         * Formats an id for logs, for example 4 gives "FTP TaskType : UPLOAD(4)", and an unmatched
         * id gives "unknown task type" with the number.
         */
        fun describe(type: Int): String {
            return "FTP TaskType : " +
                    when (type) {
                        TaskTypes.connect -> "CONNECT"
                        TaskTypes.wmvList -> "WMV_LIST"
                        TaskTypes.download -> "DOWNLOAD"
                        TaskTypes.upload -> "UPLOAD"
                        TaskTypes.delete -> "DELETE"
                        TaskTypes.fileList -> "FILE_LIST"
                        TaskTypes.changePath -> "CHANGE_PATH"
                        else -> "unknown task type"
                    } + "($type)"
        }

        /**
         * Probes a path by changing into it and back, so the caller's working directory is the
         * same afterwards; only reply 550 counts as missing, a null or empty path gives false, and
         * any exception also gives false.
         */
        internal fun checkWorkingDirectory(client: FTPClient, path: String?): Boolean {

            if (TextUtils.isEmpty(path)) return false
            var retval = false

            try {

                val currWorkingDir = client.printWorkingDirectory()
                client.changeWorkingDirectory(path)
                retval = client.replyCode != 550
                client.changeWorkingDirectory(currWorkingDir)

            } catch (e: Exception) {

                e.printStackTrace()
            }

            return retval
        }
    }

    private var workerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var client: FTPClient? = null

    private fun isConnectionClosed(e: Exception): Boolean {

        // Compares exact classes, so a subclass of FTPConnectionClosedException is not treated as
        // a closed connection.
        return e.javaClass == FTPConnectionClosedException::class.java
    }

    private fun notifyResult(result: FtpResult, callback: ProgressListener?) {

        // FAIL_DISCONNECTED (-3) tears down the worker and client, so a new startWorker and
        // connect are needed before further tasks.
        if (result.resultCode == -3) shutdown()

        if (callback == null) return

        // Delivered on the main thread 100 ms later, so the listener may run after the worker has
        // already started the next task.
        Handler(Looper.getMainLooper())
                .postDelayed({ callback.onStart(result) }, 100)
    }

    /**
     * Creates each ancestor of the path from the root in turn, for example "/a/b" issues
     * makeDirectory("/a") then makeDirectory("/a/b"); failures for existing levels are ignored and
     * the final answer comes from checkWorkingDirectory.
     */
    private fun ensureDirectories(client: FTPClient, path: String?): Boolean {

        if (TextUtils.isEmpty(path)) return false

        val uri = Uri.parse(path)
        val segments = uri.pathSegments

        // A path with no segments, such as "/", has nothing to create.
        if (segments.size == 0) return false

        var string = ""
        for (i in segments.indices) {
            string += java.io.File.separator + segments[i]
            try {
                client.makeDirectory(string)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return checkWorkingDirectory(client, path)
    }

    /**
     * Clamps the percent to 0..100 on the main thread, so a size of 0 that makes the division
     * infinite still reports 100.
     */
    private fun reportProgress(percent: Int, bytesRead: Long, totalSize: Long, callback: ProgressListener?) {

        if (callback == null) return

        Handler(Looper.getMainLooper()).post {

            var progress = percent
            if (progress < 0) progress = 0
            else if (progress > 100) progress = 100

            callback.onProgress(progress, bytesRead, totalSize)
        }
    }

    /**
     * Streams a local file to the server's current working directory under uploadFileName; the
     * result stays at the default -1 unless the server confirms completion or the connection was
     * closed.
     */
    private fun uploadFile(file: File, uploadFileName: String, callback: ProgressListener) {

        val result = FtpResult(TaskTypes.upload)

        // The reference is taken under the lock before posting, so the worker uses the client that
        // was current when the task was queued.
        var client: FTPClient?
        synchronized(FtpManager@this) {

            client = this@FtpManager.client
        }

        handler!!.post {

            val sourceFileName = file.name
            val sourceSize = file.length()
            SyLog.debug("source:$sourceFileName(size:$sourceSize)")

            var inputStream: FileInputStream? = null
            var outputStream: OutputStream? = null

            try {

                inputStream = FileInputStream(file)

                client!!.setFileType(FTP.BINARY_FILE_TYPE)
                client!!.setFileTransferMode(FTP.STREAM_TRANSFER_MODE)
                client!!.setBufferSize(connectTimeout)
                outputStream = client!!.storeFileStream(uploadFileName)

                val buffer = ByteArray(connectTimeout)
                var total = 0L

                var lastProgress = 0
                var bytesRead: Int
                while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                    outputStream.write(buffer, 0, bytesRead)
                    total += bytesRead
                    // Example: a 250,000-byte file read in 100,000-byte chunks reports 40, 80 and
                    // then 100.
                    val progress = (total.toDouble() / sourceSize.toDouble() * 100).toInt()
                    // Progress is only sent when the integer percent grows, which limits callbacks
                    // to about one per percent.
                    if (lastProgress < progress) {
                        reportProgress(progress, total, sourceSize, callback)
                        lastProgress = progress
                    }
                }
                // The data stream must be closed before completePendingCommand, which reads the
                // server's final reply for the transfer.
                outputStream.close()
                inputStream.close()
                if (client!!.completePendingCommand()) {
                    SyLog.debug("upload successfully")
                    result.resultCode = FtpResult.ResultCodes.SUCCESS
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Each stream is closed in its own try so a failure closing one does not skip the
                // other.
                try {
                    inputStream?.close()
                } catch (ex: Exception) {
                }
                try {
                    outputStream?.close()
                } catch (ex: Exception) {
                }
                if (isConnectionClosed(e)) {
                    result.resultCode = FtpResult.ResultCodes.FAIL_DISCONNECTED
                }
            }
            notifyResult(result, callback)
        }
    }

    /**
     * Same transfer as uploadFile but reads from a content Uri through the ContentResolver, with
     * the total size taken from the MediaStore SIZE column.
     */
    private fun uploadUri(uri: Uri, uploadFileName: String, callback: ProgressListener) {

        val result = FtpResult(TaskTypes.upload)

        var client: FTPClient?
        synchronized(FtpManager@this) {

            client = this@FtpManager.client
        }

        handler!!.post {

            // Stays 0 when the query returns no rows, and progress then jumps straight to 100
            // after the first chunk through the clamp in reportProgress.
            var contentlength = 0

            val context = MyApplication.getAppContext()
            val meta = UriHelper.queryRows(context, uri, arrayOf(MediaStore.Video.Media.SIZE))
            if (meta != null && meta.isNotEmpty()) {
                val map = meta[0]

                contentlength = map[MediaStore.Video.Media.SIZE] as Int
            }

            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {

                inputStream = context.contentResolver.openInputStream(uri)

                client!!.setFileType(FTP.BINARY_FILE_TYPE)
                client!!.setFileTransferMode(FTP.STREAM_TRANSFER_MODE)
                client!!.setBufferSize(connectTimeout)
                outputStream = client!!.storeFileStream(uploadFileName)

                val buffer = ByteArray(connectTimeout)
                var total = 0L

                var lastProgress = 0
                var bytesRead: Int
                while (inputStream!!.read(buffer).also { bytesRead = it } > 0) {
                    outputStream.write(buffer, 0, bytesRead)
                    total += bytesRead
                    val progress = (total.toDouble() / contentlength.toDouble() * 100).toInt()
                    if (lastProgress < progress) {
                        reportProgress(progress, total, contentlength.toLong(), callback)
                        lastProgress = progress
                    }
                }
                outputStream.close()
                inputStream.close()
                if (client!!.completePendingCommand()) {
                    SyLog.debug("upload successfully")
                    result.resultCode = FtpResult.ResultCodes.SUCCESS
                }
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    inputStream?.close()
                } catch (ex: Exception) {
                }
                try {
                    outputStream?.close()
                } catch (ex: Exception) {
                }
                if (isConnectionClosed(e)) {
                    result.resultCode = FtpResult.ResultCodes.FAIL_DISCONNECTED
                }
            }
            notifyResult(result, callback)
        }
    }

    val isConnected: Boolean
        get() {
            var isConnected = false
            // True only when a client has been published by a successful login and Commons Net
            // still reports it available.
            synchronized(FtpManager@this) { isConnected = if (client != null) client!!.isAvailable else false }
            return isConnected
        }

    /**
     * Creates the thread and handler only when missing, so repeated calls reuse the same worker.
     */
    fun startWorker() {

        if (workerThread == null) {

            workerThread = HandlerThread("Ftp Processing Thread")
            workerThread!!.start()
        }

        if (handler == null) {

            handler = Handler(workerThread!!.looper)
        }
    }

    fun shutdown() {

        // quitSafely lets messages already due in the queue finish before the looper stops.
        if (workerThread != null) workerThread!!.quitSafely()
        workerThread = null
        handler = null

        // The outer null check skips the lock when there is nothing to close, and the inner check
        // repeats it under the lock.
        if (client != null) {
            synchronized(FtpManager@this) {

                try {
                    if (client != null) {
                        client!!.disconnect()
                    }
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
                client = null
            }
        }
    }

    /**
     * An existing connection is reported as SUCCESS_CONNECT_ALREADY without contacting the server;
     * otherwise a new client connects and logs in on the worker.
     */
    fun connect(ip: String, port: Int, account: String, password: String, listener: ProgressListener) {

        val result = FtpResult(TaskTypes.connect)
        if (isConnected) {
            result.resultCode = FtpResult.ResultCodes.SUCCESS_CONNECT_ALREADY
            notifyResult(result, listener)
            return
        }

        handler!!.post {
            // -1: connection failed, 0: login failed, 1: logged in
            var code = -1
            val client = FTPClient()
            // Echoes protocol commands to standard output, and the boolean asks the listener to
            // hide the password.
            client.addProtocolCommandListener(PrintCommandListener(PrintWriter(System.out), true))
            client.setAutodetectUTF8(false)
            // Set before connect so every command, including the login, is sent as UTF-8 instead
            // of auto-detecting the encoding.
            client.controlEncoding = "UTF-8"
            try {
                client.connectTimeout = 10 * 1000
                client.connect(ip, port)
                if (FTPReply.isPositiveCompletion(client.replyCode)) {
                    code = 0
                    if (client.login(account, password)) {
                        code = 1
                        // Passive mode is set only after login succeeds, so data connections for
                        // later transfers are opened by this side.
                        client.enterLocalPassiveMode()
                        client.controlKeepAliveTimeout = 30.toLong()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // A client that connected but did not log in is closed here and never published, so
            // isConnected stays false.
            if (code != 1 && client.isConnected) {
                try {
                    client.disconnect()
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }
            when (code) {
                1 -> {
                    // Publishing under the lock makes the new client visible to isConnected and to
                    // later tasks on other threads.
                    synchronized(FtpManager@this) { this@FtpManager.client = client }
                    result.resultCode = FtpResult.ResultCodes.SUCCESS
                }
                0 -> result.resultCode = FtpResult.ResultCodes.FAIL_LOGIN
                -1 -> result.resultCode = FtpResult.ResultCodes.FAIL_CONNECT
                else -> result.resultCode = FtpResult.ResultCodes.FAIL_UNKNOWN
            }
            notifyResult(result, listener)
        }
    }

    /**
     * Changes the server's working directory, optionally creating missing levels first; later
     * uploads use plain names relative to this directory.
     */
    fun changeDirectory(path: String?, makeIfNotExisting: Boolean, callback: ProgressListener?) {

        val result = FtpResult(TaskTypes.changePath)
        if (!isConnected) {
            result.resultCode = FtpResult.ResultCodes.FAIL_NO_CONNECTED
            notifyResult(result, callback)
            return
        }

        var client: FTPClient?
        synchronized(FtpManager@this) {

            client = this@FtpManager.client
        }

        handler!!.post {
            try {
                // The probe runs first so ensureDirectories is only attempted when the path cannot
                // be entered.
                if (makeIfNotExisting && !checkWorkingDirectory(client!!, path)) {
                    ensureDirectories(client!!, path)
                }
                val changed = client!!.changeWorkingDirectory(path)
                if (changed) {
                    result.resultCode = FtpResult.ResultCodes.SUCCESS
                    SyLog.debug("curr working directory:" + client!!.printWorkingDirectory())
                } else {
                    result.resultCode = FtpResult.ResultCodes.FAIL_CHANGE_PATH
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Other exceptions leave the result at the default -1.
                if (isConnectionClosed(e)) {
                    result.resultCode = FtpResult.ResultCodes.FAIL_DISCONNECTED
                }
            }
            notifyResult(result, callback)
        }
    }

    /**
     * Chooses the transfer by Uri scheme: content Uris go to uploadUri, file Uris to uploadFile
     * after checking the path, and anything else fails as FAIL_NO_SOURCE_FILE.
     */
    fun upload(srcUri: Uri, uploadFileName: String, listener: ProgressListener) {

        val result = FtpResult(TaskTypes.upload)
        if (!isConnected) {
            result.resultCode = FtpResult.ResultCodes.FAIL_NO_CONNECTED
            notifyResult(result, listener)
            return
        }

        if (UriSchemes.isContentUri(srcUri)) {

            uploadUri(srcUri, uploadFileName, listener)
            return
        }

        if (UriSchemes.isFileUri(srcUri)) {

            val filePath = srcUri.path
            if (filePath == null || filePath.isBlank()) {
                result.resultCode = FtpResult.ResultCodes.FAIL_NO_SOURCE_FILE
                notifyResult(result, listener)
                return
            }

            val file = File(filePath)
            // Directories and missing paths fail here on the caller's thread, before any work is
            // posted.
            if (file.isDirectory || !file.exists()) {
                result.resultCode = FtpResult.ResultCodes.FAIL_NO_SOURCE_FILE
                notifyResult(result, listener)
                return
            }

            uploadFile(file, uploadFileName, listener)
            return
        }

        result.resultCode = FtpResult.ResultCodes.FAIL_NO_SOURCE_FILE
        notifyResult(result, listener)
    }
}
