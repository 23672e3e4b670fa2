/*
 * Downloads an HTTP resource into a destination given as either a file URI or a content URI, on a
 * background ExecutorTask. The download method opens the destination stream first, then streams
 * the response body into it in 100 KB chunks, publishing progress and checking for cancellation
 * between chunks. It produces one of the ResultCodes values. onPostExecute hands that code to the
 * optional Listener, together with the destination URI on success, while a cancelled task removes
 * the partial destination instead.
 */
package app.download

import android.annotation.SuppressLint
import android.content.ContentValues
import android.net.Uri
import app.common.UriSchemes
import app.core.DeviceFeatures
import app.core.ExecutorTask
import app.core.SyLog
import kr.co.solrerio.android.solrerio.MyApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

@SuppressLint("StaticFieldLeak")
class DownloadTask : ExecutorTask<Void, Int, Int> {
    /**
     * Callbacks for the task owner: onProgress receives the byte counts passed to publishProgress,
     * and onResult receives the final code plus the destination URI, or null when the code is not
     * RC_SUCCESS.
     */
    interface Listener {
        fun onProgress(total:Int, progressed:Int)
        fun onResult(task:DownloadTask?, resultCode:Int, uri:Uri?)
    }

    /**
     * The failure codes share the 0xFF00 high byte with RC_SUCCESS, so only RC_NONE is zero.
     */
    companion object ResultCodes {
        /** 처리되지 않음.  */
        const val RC_NONE = 0x0

        /** 요청 성공  */
        const val RC_SUCCESS = 0xFF00

        /** 알 수 없는 실패.  */
        const val RC_FAIL_UNKNOWN = 0xFF01

        /** 요청 중지  */
        const val RC_FAIL_STOP = 0xFF02

        /** 이미 대상 파일이 존재함.  */
        const val RC_FAIL_EXIST_DEST_FILE = 0xFF03

        /** 입력 오류.  */
        const val RC_FAIL_INVALID_PARAM = 0xFF04

        /** 연결 실패.  */
        const val RC_FAIL_CONNECTION = 0xFF05

        /**
         * Builds a log label from the constant's name and its decimal value, for example
         * describe(0xFF02) gives "RC_FAIL_STOP(65282)" and describe(7) gives "unknown(7)".
         */
        fun describe(resultCode:Int):String {
            val stringBuilder = StringBuilder()
            when (resultCode) {
                RC_NONE -> stringBuilder.append("RC_NONE")
                RC_SUCCESS -> stringBuilder.append("RC_SUCCESS")
                RC_FAIL_UNKNOWN -> stringBuilder.append("RC_FAIL_UNKNOWN")
                RC_FAIL_STOP -> stringBuilder.append("RC_FAIL_STOP")
                RC_FAIL_EXIST_DEST_FILE -> stringBuilder.append("RC_FAIL_EXIST_DEST_FILE")
                RC_FAIL_INVALID_PARAM -> stringBuilder.append("RC_FAIL_INVALID_PARAM")
                RC_FAIL_CONNECTION -> stringBuilder.append("RC_FAIL_CONNECTION")
                else -> stringBuilder.append("unknown")
            }
            stringBuilder.append("(")
            stringBuilder.append(resultCode)
            stringBuilder.append(")")
            return stringBuilder.toString()
        }
    }

    private val srcUrl:String
    private var destUri:Uri
    private var overwrite = false
    private val listener:Listener?

    constructor(srcUrl:String, destUri:Uri, listener:Listener?) {
        this.srcUrl = srcUrl
        this.destUri = destUri
        this.listener = listener
    }

    /**
     * 요청된 다운로드 작업을 수행한다.
     */
    @SuppressLint("WrongThread")
    protected fun download(vararg params:Void):Int {
        val appContext = MyApplication.getAppContext()

        val destOutputStream:OutputStream
        var inputStream:InputStream?= null
        var urlConnection:HttpURLConnection?= null
        var totalLength = 0
        var processedLength = 0
        // Starts as a failure and becomes RC_NONE only once the server answers HTTP 200, so any
        // exception before that point leaves a failure code.
        var resultCode = RC_FAIL_UNKNOWN

        // The destination stream is opened before any network request, so a bad destination
        // returns RC_FAIL_INVALID_PARAM without contacting the server.
        if(UriSchemes.isFileUri(destUri)) {
            val destFilePath = destUri.path
            if(destFilePath== null || destFilePath.isBlank())
                return RC_FAIL_INVALID_PARAM
            val destFile = File(destFilePath)
            if (destFile.exists()) {
                if (overwrite)
                    return RC_FAIL_EXIST_DEST_FILE

                destFile.delete()
            }

            try {
                destOutputStream = FileOutputStream(destFilePath)
            }
            catch (e: Exception) {
                SyLog.debug("dest uri output stream is null")
                return RC_FAIL_INVALID_PARAM
            }
        }
        else {
            if(!UriSchemes.isContentUri(destUri)) {
                SyLog.debug("dest uri type is unknown")
                return RC_FAIL_INVALID_PARAM
            }

            // A content URI is opened through the ContentResolver, and both a thrown exception and
            // a null stream are mapped to RC_FAIL_INVALID_PARAM.
            val outputStream: OutputStream? = try {
                appContext.contentResolver.openOutputStream(destUri)
            } catch (e: Exception) {
                null
            }
            if(outputStream== null) {
                SyLog.debug("dest uri output stream is null")
                return RC_FAIL_INVALID_PARAM
            }
            destOutputStream = outputStream
        }

        try {
            SyLog.debugWithTag("OK_web","req url:$srcUrl")
            val url = URL(srcUrl)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.connect()

            val responseCode = urlConnection.responseCode
            // This return happens inside the try, so the finally block still closes the
            // destination stream and disconnects.
            if(responseCode!= HttpURLConnection.HTTP_OK) {
                SyLog.warn("Server returned HTTP $responseCode " + urlConnection.responseMessage)
                return RC_FAIL_CONNECTION
            }

            resultCode = RC_NONE

            // contentLength is -1 when the server sends no usable Content-Length.
            totalLength = urlConnection.contentLength

            inputStream = urlConnection.inputStream

            // 100 * 1024 = 102400 bytes per read, so a 250000-byte body publishes progress at
            // 102400, 204800 and 250000.
            val buffer = ByteArray(100*1024)
            var inputLen = 0
            try {
                while(inputStream.read(buffer).also { inputLen = it }!= -1) {
                    // Cancellation is checked after a read but before the write, so the chunk just
                    // read is discarded and RC_FAIL_STOP skips the completeness check below.
                    if(this.isCancelled) {
                        resultCode = RC_FAIL_STOP
                        break
                    }

                    processedLength += inputLen
                    // Progress is only published when the total is known and positive.
                    if(totalLength > 0) {
                        this.publishProgress(totalLength, processedLength)
                    }
                    destOutputStream.write(buffer, 0, inputLen)
                }

                if(resultCode== RC_NONE) {
                    // Success requires the counted bytes to equal the reported length exactly, so
                    // a shorter or longer body, or an unknown length of -1, ends as
                    // RC_FAIL_UNKNOWN.
                    if (processedLength== totalLength) {
                        SyLog.info("download file : $destUri")
                        resultCode = RC_SUCCESS
                    }
                    else {
                        SyLog.info("download file write fail($processedLength/$totalLength)")
                        resultCode = RC_FAIL_UNKNOWN
                    }
                }
            }
            catch (e:Exception) {
                e.printStackTrace()
                resultCode = RC_FAIL_UNKNOWN
            }
        }
        catch (e:Exception) {
            e.printStackTrace()
            resultCode = RC_FAIL_UNKNOWN
        }
        finally {
            // Closing happens on every path that reached the try, whatever the result, and close
            // errors are ignored so they cannot change resultCode.
            try {
                destOutputStream.close()
            } catch (ignore:IOException) {
            }

            if(inputStream!= null)
                try {
                    inputStream.close()
                } catch (ignore:IOException) {
                }

            urlConnection?.disconnect()
        }

        // On Android 10 and later, a content URI entry is marked as no longer pending only after a
        // complete download, which makes the MediaStore item visible to other apps.
        if (resultCode== RC_SUCCESS &&
            DeviceFeatures.instance.isAndroid10OrLaterAlt() &&
            UriSchemes.isContentUri(destUri)) {
            val values = ContentValues()
            values.put("is_pending", 0)
            MyApplication.getAppContext().contentResolver.update(destUri, values, null, null)
        }

        return resultCode
    }

    protected override fun doInBackground(vararg params:Void):Int {
        return this.download()
    }

    /**
     * 작업이 취소되면 대상 파일을 삭제한다.
     */
    protected override fun onCancelled() {
        if(UriSchemes.isFileUri(destUri)) {
            val destFilePath = destUri.path
            if(destFilePath== null || destFilePath.isBlank())
                return
            File(destFilePath).delete()
        }
        else if(UriSchemes.isContentUri(destUri)) {
            MyApplication.getAppContext().contentResolver.delete(destUri, null, null)
        }
    }

    /**
     * 백그라운드 작업 수행 이후 호출됨.
     */
    protected override fun onPostExecute(result:Int) {
        // A cancelled task reports nothing to the listener and only removes the destination
        // through onCancelled.
        if(this.isCancelled) {
            this.onCancelled()
            return
        }

        // Failures are logged with their described code and are given a null URI, so listeners get
        // a URI only when the result is RC_SUCCESS.
        val destUri = if(result== RC_SUCCESS) this.destUri else {
            SyLog.debug(ResultCodes.describe(result))
            null
        }

        if(this.listener!= null)
            this.listener.onResult(this, result, destUri)
    }

    /**
     * 백그라운드 작업 수행 중 진행상태를 수신한다.
     */
    protected override fun onProgressUpdate(vararg values:Int?) {
        // Expects exactly the two values given to publishProgress, total first and progressed
        // second, and ignores any other shape or null entry.
        if(values.size == 2 && values[0]!= null && values[1]!= null) {
            if(this.listener!= null)
                this.listener.onProgress(values[0]!!, values[1]!!)
        }
    }
}
