/*
 * Clears a user's local data and then unregisters that user's push tokens on the server, from a
 * background thread. Local cleanup renames the user directory, database and journal to a fresh
 * name before deleting them. Token cleanup logs out by mbNo, queries the registered devices, then
 * deletes each one. Each phase catches its own exceptions, so a failure in the first does not stop
 * the second. Unless the task is cancelled, the listener given to setListener is told 1.
 */
package app.download

import android.content.Context
import android.text.TextUtils
import app.callback.TaskCallback
import app.chat.message.DbManager
import app.core.ExecutorTask
import app.core.SyLog
import app.common.FileStore
import app.util.FileUtils
import app.util.GeometryHelper
import app.util.HttpRequest
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebUrls
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class PushTokenDeleteTask(
    private val userId: String,
    private val mbNo: Long
) : ExecutorTask<Void, Void, Void>() {

    /**
     * Read only in handleCompletion, so setListener must be called before the task finishes.
     */
    private var listener: TaskCallback? = null
    private lateinit var pushLogoutUrl: String
    private lateinit var pushInquiryUrl: String
    private lateinit var pushDeleteUrl: String

    /**
     * Resolved on the calling thread before deletePushTokens uses them in the background.
     */
    override fun onPreExecute() {
        pushLogoutUrl = WebUrls.getPageUrl(R.string.url_svc__push_logout).url
        pushInquiryUrl = WebUrls.getPageUrl(R.string.url_svc__kakao_v2_push_inquiry).url
        pushDeleteUrl = WebUrls.getPageUrl(R.string.url_svc__kakao_v2_push_delete).url
    }

    override fun doInBackground(vararg voids: Void?): Void? {
        val appContext = MyApplication.instance.applicationContext
        // Separate try blocks: an exception while deleting files still lets the token removal run.
        try {
            deleteLocalData(appContext)
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }

        try {
            deletePushTokens()
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        handleCompletion(result)
    }

    private fun handleCompletion(result: Void?) {
        if (isCancelled) {
            return
        }

        listener?.onTaskFinished(this, 1)
    }

    fun setListener(listener: TaskCallback?) {
        this.listener = listener
    }

    private fun deleteLocalData(context: Context?) {
        if (context == null) {
            SyLog.error("app context is null")
            return
        }

        // A blank id stops local cleanup only; deletePushTokens still runs because it depends on
        // mbNo alone.
        if (userId.isBlank()) {
            SyLog.error("user id is empty")
            return
        }

        var userDir: String? = FileStore.getUserDirPath(userId)
        var dbFile: String? = DbManager.getDbFileName(userId)
        var dbPath: String? = DbManager.getDbPath(dbFile!!)
        var journalPath: String? = DbManager.getDbJournalPath(dbFile)

        // The new name only needs to differ from the original. If no UUID comes back, userId, an
        // underscore and the current millisecond count are used instead.
        var newUserId = GeometryHelper.newUuid(true)
        if (newUserId.isBlank()) {
            newUserId = userId + "_" + System.currentTimeMillis().toString()
        }

        val newUserDir = FileStore.getUserDirPath(newUserId)
        val newDbFileName = DbManager.getDbFileName(newUserId)
        val newDbPath = DbManager.getDbPath(newDbFileName)
        val newJournalPath = DbManager.getDbJournalPath(newDbFileName)

        //삭제 전에 이름을 바꾸고, 바꾸지 못하면 원래 경로를 삭제한다
        var targetFile = File(userDir!!)
        // The same pattern applies to all three paths. If a path exists, it is renamed to the new
        // name, which is then deleted. If the rename fails, the original is deleted. If the path
        // is absent, the value becomes null and nothing is deleted for it.
        userDir = if (targetFile.exists()) {
            if (targetFile.renameTo(File(newUserDir)))
                newUserDir
            else
                userDir
        } else
            null

        targetFile = File(dbPath!!)
        // dbFile holds a database name rather than a path, because context.deleteDatabase takes a
        // name. That is why a successful rename stores newDbFileName.
        dbFile = if (targetFile.exists()) {
            if (targetFile.renameTo(File(newDbPath)))
                newDbFileName
            else
                dbFile
        } else
            null

        targetFile = File(journalPath!!)
        journalPath = if (targetFile.exists()) {
            if (targetFile.renameTo(File(newJournalPath)))
                newJournalPath
            else
                journalPath
        } else
            null

        val fileUtils = FileUtils
        fileUtils.deleteTree(userDir)

        // A null (absent database) or blank name skips deleteDatabase.
        if (dbFile?.isNotBlank() == true) {
            context.deleteDatabase(dbFile)
        }

        fileUtils.deleteTree(journalPath)
        // These folders are not derived from userId, so they are deleted whichever user is being
        // cleared.
        fileUtils.deleteTree(FileStore.getFriendsProfileDirPath())
        fileUtils.deleteTree(FileStore.getVideoPath())
        fileUtils.deleteTree(FileStore.getSwingVideoPath())

        // In debug mode the files and databases folders are listed afterwards, so leftovers show
        // up in the log.
        if (AppConfig.isDebugMode) {
            var dir: String? = context.filesDir.absolutePath
            SyLog.debug(fileUtils.describeDirectory(dir))

            // The "temp" path is used only to reach its parent, the databases folder.
            dir = context.getDatabasePath("temp")?.parentFile?.absolutePath
            SyLog.debug(fileUtils.describeDirectory(dir))
        }
    }

    private fun deletePushTokens() {
        // A non-positive mbNo skips all three server calls.
        if (mbNo <= 0) {
            SyLog.error("mbNo is invalid:$mbNo")
            return
        }

        var request: HttpRequest? = null
        var httpRequestParams: HttpRequest.RequestParams

        //1. 푸시 로그아웃 호출
        //mbNo를 전달
        httpRequestParams = HttpRequest.RequestParams()
        httpRequestParams.put("mb_no", mbNo)

        request = HttpRequest(pushLogoutUrl, httpRequestParams)
        // The logout result is not checked; the inquiry runs either way.
        request.send()

        //pushKind 저장 공간
        val pushKindArrayList = ArrayList<String>()
        //pushKey 저장 공간
        val pushKeyArrayList = ArrayList<String>()

        //2. 푸시 조회 호출
        //JSONArray uuid의 로그인된 계정
        httpRequestParams = HttpRequest.RequestParams()
        // Sent as the text of a one-element JSON array, for example ["42"] for mbNo 42.
        val uuids = JSONArray()
        uuids.put(mbNo.toString())
        httpRequestParams.put("uuids", uuids.toString())

        request = HttpRequest(pushInquiryUrl, httpRequestParams)
        request.send()

        // Only the inquiry's success gates deletion. A failed inquiry returns here without sending
        // any delete.
        if (request.isSuccess) {
            try {
                //3. 푸시 조회 결과로 받은 배열 데이타 처리
                val responseArray = JSONArray(request.responseBody)
                for (i in 0 until responseArray.length()) {
                    // The per-element try lets a malformed entry be skipped while the rest are
                    // still collected.
                    try {
                        //응답 객체 하나씩 처리
                        val responseObject = responseArray.getJSONObject(i)
                        //응답 객체에 pushKey가 존재해야되고, pushKey가 빈 값이면 동작을 수행하지 않는다.
                        if (responseObject.has(PARAM_DEVICE_ID) &&
                            !TextUtils.isEmpty(responseObject.getString(PARAM_DEVICE_ID))) {
                            // Entries lacking push_type are dropped as well. The two lists grow
                            // together, so index i pairs a key with its kind.
                            if (responseObject.has(PARAM_PUSH_TYPE)) {
                                val pushKey = responseObject.getString(PARAM_DEVICE_ID)
                                val pushKind = responseObject.getString(PARAM_PUSH_TYPE)
                                pushKindArrayList.add(pushKind)
                                pushKeyArrayList.add(pushKey)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } else {
            SyLog.info("push search fail")
            return
        }

        SyLog.debug("delete push token count:" + pushKeyArrayList.size)

        //4. 푸시 삭제 호출
        for (i in pushKeyArrayList.indices) {
            val pushKey = pushKeyArrayList[i]
            val pushKind = pushKindArrayList[i]

            httpRequestParams = HttpRequest.RequestParams()
            // Each delete sends mbNo as uuid, together with that pair's device_id and push_type.
            // The responses are not checked.
            httpRequestParams.put("uuid", mbNo)
            httpRequestParams.put(PARAM_DEVICE_ID, pushKey)
            httpRequestParams.put(PARAM_PUSH_TYPE, pushKind)

            request = HttpRequest(pushDeleteUrl, httpRequestParams)
            request.send()
        }
    }

    companion object {

        private const val PARAM_DEVICE_ID = "device_id"
        private const val PARAM_PUSH_TYPE = "push_type"
    }

}
