/*
 * Blocks a set of friends in the local chat database on a background thread, then reports the
 * outcome to the user and the caller. The companion start checks the set and configures the flags,
 * and onPreExecute shows a spinner. doInBackground marks the friends blocked and, only if that
 * update succeeds, cleans up rooms, queued pushes, messages and recipient records inside a single
 * transaction. The success flag is written in the background and read afterwards by
 * onBlockFinished, which dismisses the spinner, shows a toast, calls the callback and sends a
 * notification only on success.
 */
package app.util.cast

import android.app.Activity
import android.app.ProgressDialog
import app.callback.TaskCallback
import app.chat.message.ChatPushQueueDao
import app.chat.message.ChatRoomDao
import app.chat.message.DbManager
import app.chat.message.FriendDao
import app.chat.message.MessageDao
import app.common2.HandlerRegistry
import app.core.ExecutorTask
import app.core.SyLog
import app.core.UiHelper
import app.util.StringUtils
import java.lang.ref.WeakReference
import java.util.HashSet
import kr.co.solrerio.android.solrerio.R

class FriendBlockTask(activity : Activity,target : Set<Long>,callback : TaskCallback?) : ExecutorTask<Void, Void, Void>() {

    /**
     * Held weakly so the task does not keep the activity alive; if it is gone, the dialog and
     * toast are skipped but the callback still runs.
     */
    private val activityRef : WeakReference<Activity> = WeakReference(activity)
    /**
     * Copied, so later changes to the caller's set do not reach the task; the set's iteration
     * order decides which friend the toast names.
     */
    private val friendIds : Set<Long> = HashSet(target)
    private val callback : TaskCallback? = callback
    /**
     * Captured at construction, so the elapsed time measured later also counts any wait before the
     * task actually runs.
     */
    private val startTime : Long = System.currentTimeMillis()

    /**
     * Both flags must be set before execute, because onPreExecute and onBlockFinished read them.
     */
    var showProgress : Boolean = true
    var showResult : Boolean = true

    private var progressDialog : ProgressDialog? = null
    private var success : Boolean = false

    override fun onPreExecute() {
        if (showProgress) {
            showProgressDialog(true)
        }
    }

    override fun doInBackground(vararg params : Void?): Void? {
        // This CSV of ids is passed to every DAO call below.
        val ids = StringUtils.joinToCsv(friendIds.toTypedArray(),false,false)
        SyLog.debug("friend Ids:" + ids)

        //transaction 수행
        val dbManager = DbManager.getInstance()
        // Every DAO step shares this transaction; setTransactionSuccessful is reached only if
        // nothing before it throws.
        dbManager.beginTransaction()
        try {
            val friendDao = FriendDao()
            val updated = friendDao.updateBlockByIds(ids,true)
            // When the update reports false, no cleanup runs and success stays false, yet the
            // transaction is still marked successful.
            if (updated) {
                //대화방 정보 갱신
                val roomDao = ChatRoomDao()
                roomDao.deleteRoomsExcept(ids)

                //대기열 메시지 정리
                val queueDao = ChatPushQueueDao()
                queueDao.deleteOrphans()
                //차단한 회원의 대화 메시지 삭제
                val messageDao = MessageDao()
                messageDao.deleteByFriendIds(ids)

                //관련 대화방 정보 갱신
                val roomIds = roomDao.getRoomIdsForFriends(ids)
                if (roomIds.isNotEmpty()) {
                    val me = FriendDao().getMyProfile()
                    val myId = me.serverId

                    //대화방 회원정보 갱신
                    roomDao.refreshRoomFriends(roomIds,ids)
                    roomDao.updateRoomMessageInfo(myId,roomIds)
                }

                //메시지의 수신회원 정보 처리
                val updatedMessageIds = messageDao.getMessageIdsForReceivers(ids)
                if (!updatedMessageIds.isNullOrBlank()) {
                    messageDao.deleteByReceivers(ids)
                    //수신정보 갱신
                    messageDao.updateCheckCounts(updatedMessageIds)
                }
                success = true
            }
            dbManager.setTransactionSuccessful()
        } catch (e: Exception) {
            // Any exception clears success and is only logged; the finally block ends the
            // transaction either way.
            success = false
            e.printStackTrace()
        } finally {
            dbManager.endTransaction()
        }
        //너무 빠르면 다이얼로그가 바로 닫혀서....
        val elapsed = System.currentTimeMillis() - startTime
        // The sleep is a fixed 500 ms, not the remainder: 300 ms of work gives about 800 ms total,
        // while 1200 ms of work adds no sleep.
        if (elapsed < 1000) {
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        return null
    }

    override fun onPostExecute(result : Void?) {
        onBlockFinished(result)
    }

    protected fun onBlockFinished(result : Void?) {
        // A cancelled task returns here without dismissing the dialog, showing a toast or calling
        // the callback.
        if (isCancelled) return

        showProgressDialog(false)
        val activity = activityRef.get()

        //결과 메시지
        if (showResult && activity != null) {
            var message : String? = null

            if (success) {
                // The nickname comes from the first id in iteration order and is read from the
                // database on the UI thread.
                var firstFriendName : String? = null
                val iterator = friendIds.iterator()
                if (iterator.hasNext()) {
                    val friendId = iterator.next()
                    val friendDao = FriendDao()
                    val friend = friendDao.getFriendById(friendId)
                    if (friend != null) {
                        firstFriendName = friend.nickName
                    }
                }
                if (firstFriendName != null && firstFriendName.isNotBlank()) {
                    if (friendIds.size == 1) {
                        //XXX님이 차단되었습니다.
                        val format = activity.getString(R.string.friends_block__format_block_success_one)
                        message = String.format(format,firstFriendName)
                    } else {
                        //XXX님의 N명의 회원이 차단되었습니다.
                        val format = activity.getString(R.string.friends_block__format_block_success_one_more)
                        // For three ids whose first nickname is "A", the format receives "A" and
                        // 2.
                        message = String.format(format,firstFriendName,friendIds.size - 1)
                    }
                }
            }
            // This also yields the failure text when the block succeeded but the first friend is
            // missing or has a blank nickname.
            if (message == null || message.isBlank()) {
                //회원차단을 실패하였습니다.
                message = activity.getString(R.string.friends_block__msg_block_fail)
            }
            UiHelper.showToast(activity,message)
        }

        // The callback gets 1 on success and 0 otherwise.
        callback?.onTaskFinished(this,if (success) 1 else 0)
        if (success) {
            HandlerRegistry.getInstance().notifyOne(38,null)
        }
    }

    /**
     * Showing creates a dialog only when none exists; hiding dismisses it and clears the field so
     * the next show builds a new one.
     */
    protected fun showProgressDialog(show : Boolean) {
        if (show) {
            val activity = activityRef.get()
            if (activity != null) {
                if (progressDialog == null) {
                    progressDialog = ProgressDialog(activity)
                    progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    //회원차단을 진행하고 있습니다...
                    val message = activity.getString(R.string.friends_block__block_friend_progress_message)
                    progressDialog!!.setMessage(message)
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.show()
                }
            }
        } else {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
                progressDialog = null
            }
        }
    }

    companion object {

        fun start(activity : Activity,target : Set<Long>,callback : TaskCallback?,showProgress : Boolean,showResult : Boolean) {
            // An empty set logs a warning and starts nothing, and the callback is never called.
            if (UiHelper.isSetEmpty(target)) {
                SyLog.warn("target empty")
                return
            }
            val task = FriendBlockTask(activity,target,callback)
            task.showProgress = showProgress
            task.showResult = showResult
            task.execute()
        }
    }
}
