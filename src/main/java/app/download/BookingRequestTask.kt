/*
 * Runs one booking step between userGuid and otherUserGuid, chosen by type, behind a blocking
 * progress dialog. onPreExecute picks the dialog text, doInBackground sets the shared result field
 * from the server reply (or to 1 for denial), and onPostExecute dismisses the dialog. It then
 * either reports 1 to the listener at once or shows an alert whose OK button reports 0.
 */
package app.download

import android.app.ProgressDialog
import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.chat.message.FriendDao
import app.callback.TaskCallback
import app.core.ExecutorTask
import app.util.HttpRequest
import java.lang.ref.WeakReference
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebUrls

class BookingRequestTask(
    private val contextRef: WeakReference<Context>,
    private val type: Int,
    val userGuid: Long,
    val otherUserGuid: Long,
    private val listener: TaskCallback?
) : ExecutorTask<Void, Void, Void>() {

    private var progressDialog: ProgressDialog? = null
    /**
     * Written in doInBackground and read in onPostExecute. If it is still 0 after a failed request
     * or an unparsable body, onPostExecute shows the generic failure text.
     */
    private var result = 0  // 1:success, -1 or -2: already booked, otherwise fail

    override fun onPreExecute() {
        val context = contextRef.get() ?: return

        val message = when (type) {
            TYPE_AVAIABLE -> context.getString(R.string.booking__prog_check_avaiable)
            TYPE_ACCEPT -> context.getString(R.string.booking__prog_accept)
            TYPE_DENY -> context.getString(R.string.booking__prog_deny)
            else -> ""
        }

        // The fourth argument is indeterminate and the last is cancelable=false, so the dialog
        // stays up until onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(context, null, message, false, false)
    }

    override fun doInBackground(vararg params: Void): Void? {

        // Denial never reaches the server: after a three-second pause it counts as success. Every
        // type does the same when AppConfig.useDummyData is set.
        if (type == TYPE_DENY || AppConfig.useDummyData) {
            //거절은 서버에 요청하지 않고 잠시 대기 후 성공으로 처리한다
            try {
                Thread.sleep(3000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            result = 1
            return null
        }

        // This local shadows the field. The field is copied into only after a successful HTTP
        // exchange, so a transport failure leaves it at 0.
        var result = 0
        val requestInfo: WebUrls.UrlResult =
            if (type == TYPE_AVAIABLE) {
                WebUrls.getPageUrl(R.string.url_svc__booking__avaiable)
            } else {
                WebUrls.getPageUrl(R.string.url_svc__booking__accept)
            }

        val requestParams = HttpRequest.RequestParams()
        requestParams.put("userguid", userGuid)
        requestParams.put("otheruserguid", otherUserGuid)

        var success = false

        val request = HttpRequest(requestInfo.url, requestParams)

        request.setTimeout(15000)

        success = request.send()

        if (success && request.isSuccess) {
            //return 값 1 : 전화예약 성공
            //return 값 0 : 모든 예외상황 (실패)

            try {
                val body = request.responseBody
                // A body of "-2" gives -2. Non-numeric text throws, and the value stays 0.
                result = Integer.parseInt(body)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            this.result = result
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        if (isCancelled) {
            return
        }

        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
            progressDialog = null
        }

        // Only exactly 1 counts as success; for example, a body of "2" gets the generic failure
        // alert.
        if (this.result == 1) {
            listener?.onTaskFinished(this, 1)
        } else {
            // With no live context the alert can't be built, so the listener is not called on this
            // path.
            val context = contextRef.get() ?: return
            // -1 fills the shared format with the own profile's nickname, and -2 with the nickname
            // of the friend looked up by otherUserGuid. Any other non-1 value uses the generic
            // text.
            val message = if (this.result == -1) {
                //자신이 다른사람과 예약이 되있음
                String.format(
                    context.getString(R.string.booking__fail_already_booking_form),
                    FriendDao().getMyProfile().nickName
                )
            } else if (this.result == -2) {
                //수락하려는 상대가 다른사람과 예약이 되있음
                String.format(
                    context.getString(R.string.booking__fail_already_booking_form),
                    FriendDao().getFriendById(otherUserGuid).nickName
                )
            } else {
                context.getString(R.string.booking__fail_unknown)
            }
            AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.etc__ok) { _, _ ->  listener?.onTaskFinished(this, 0) }
                .create()
                .show()
        }
    }

    companion object {

        const val TYPE_AVAIABLE = 0
        const val TYPE_ACCEPT = 1
        const val TYPE_DENY = 2
    }

}
