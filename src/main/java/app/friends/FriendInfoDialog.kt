/*
 * Shows a friend's profile in a dimmed translucent dialog, with a web page for the details and
 * native buttons for talk, booking and phone. onCreate sets up the window, the views and the web
 * client, and onStart posts the friend's id to the info page each time the dialog starts. Talk
 * opens the chat room directly. Booking runs a BookingRequestTask and, on success, sends an invite
 * before it opens the same room. A phone tap asks for CALL_PHONE permission, then dials the
 * friend's memo field. Friends of type 0 get no action buttons, and phone taps do nothing for
 * them.
 */
package app.friends

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.base2.SingleInstanceDialog
import app.base2.UiStyleActivity
import app.base2.clearWebView
import app.callback.TaskCallback
import app.chat.message.ChatRoomDao
import app.chat.message.Friend
import app.chat.message.FriendDao
import app.common.PermissionDialogFactory
import app.core.UiHelper
import app.download.BookingRequestTask
import app.util.DeviceHelper
import app.util.HttpRequest
import app.util.PermissionChecker
import java.io.File
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.chat.ChatMessageSender
import kr.co.solrerio.android.solrerio.chat.ChatRoomActivity
import kr.co.solrerio.android.solrerio.web.AppWebViewClient
import kr.co.solrerio.android.solrerio.web.WebManager
import kr.co.solrerio.android.solrerio.web.WebPageLoader
import kr.co.solrerio.android.solrerio.web.WebUrls

class FriendInfoDialog(
        prCtx: Context,
        prFriendInfo: Friend
) : SingleInstanceDialog(prCtx, android.R.style.Theme_Translucent_NoTitleBar) {

    /**
     * Holds the checker while a permission prompt is open. PhoneCallPermissionListener sets it
     * back to null when the check finishes.
     */
    private var permissionRequest: PermissionChecker? = null

    private val friendInfo: Friend = prFriendInfo
    /**
     * Lazy lookups resolve on first use, so they must not be read before setContentView in
     * onCreate. onStart is the first caller that runs after it.
     */
    private val webView: WebView by lazy { findViewById(R.id.ffidMainWebView) as WebView }
    private val phoneView: TextView by lazy { findViewById(R.id.ffidFriendPhoneNum) as TextView }

    /**
     * Cancelling the previous task before starting a new one keeps a single booking request in
     * flight when the button is tapped repeatedly.
     */
    private var currentTask: BookingRequestTask? = null


    private val talkClickListener: View.OnClickListener = View.OnClickListener { view -> openChatRoom(view) }

    private val bookingClickListener: View.OnClickListener = View.OnClickListener { view -> requestBooking(view) }



    /**
     * Returns silently when FriendDao has no own profile. Otherwise it passes our server id and
     * the friend's server id to the task, and the result arrives in taskCallback.
     */
    private fun requestBooking(view: View) {
        val contextRef = WeakReference<Context>(context)
        val myInfo = FriendDao().getMyProfile() ?: return
        currentTask?.cancel(true)
        currentTask = BookingRequestTask(contextRef, 0, myInfo.serverId, friendInfo.serverId, taskCallback).apply { executeTask() }
    }

    /**
     * Properties initialize in declaration order, but clicks come only after construction, so
     * taskCallback is already set when requestBooking reads it.
     */
    private val taskCallback: TaskCallback = object : TaskCallback {
        override fun onTaskFinished(task: AsyncTask<*, *, *>, resultCode: Int) {
            val currentContext = context

            // Only result code 1 counts as success. Even then the chat room opens only if
            // the booking invite is sent; otherwise nothing happens. Every other code shows the generic
            // failure toast.
            when (resultCode) {
                1 -> {
                    if (ChatMessageSender.sendBookingInvite(friendInfo)) {
                        dismiss()
                        // Uses the same room lookup and the same intent extras as openChatRoom.
                        val room = ChatRoomDao().findOrCreateRoom(friendInfo)
                        val intent = Intent(currentContext, ChatRoomActivity::class.java)
                        intent.putExtra("ChatRoomId", room.roomId)
                        intent.putExtra("ChatFriendId", friendInfo.serverId)
                        currentContext.startActivity(intent)
                    }
                }
                else -> {
                    UiHelper.showResToast(currentContext, R.string.booking__fail_unknown)

                }
            }

        }
    }


    /**
     * The context is captured into a local before dismiss, and that local then starts the chat
     * room activity.
     */
    private fun openChatRoom(view: View) {

        val fromContext = context
        val room = ChatRoomDao().findOrCreateRoom(friendInfo)

        val intent = Intent(fromContext, ChatRoomActivity::class.java)
        intent.putExtra("ChatRoomId", room.roomId)
        intent.putExtra("ChatFriendId", friendInfo.serverId)
        dismiss()

        fromContext.startActivity(intent)
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    /**
     * When the factory returns null, check2 is skipped and permissionRequest stays null.
     */
    private fun onPhoneClick(view: View) {
        if (friendInfo.type != 0) {

            val checkContext = context

            permissionRequest = PermissionDialogFactory.createPermissionDialog(checkContext, arrayOf(Manifest.permission.CALL_PHONE),
                    PhoneCallPermissionListener(this, checkContext))?.apply { check2(true) }
        }
    }


    /**
     * A nested class can still read the dialog's private members, so the dialog is passed in
     * explicitly. A denied permission is ignored without any message.
     */
    class PhoneCallPermissionListener(private val dialog: FriendInfoDialog, private val context: Context) : PermissionChecker.PermissionCallback {
        override fun onCheckFinished(isAllGranted: Boolean, grantedPermissionSet: Set<String>, deniedPermissionSet: Set<String>) {
            dialog.permissionRequest = null
            if (isAllGranted) {
                DeviceHelper.dialNumber(context, dialog.friendInfo.memo, R.string.etc__msg_not_support_phone_call)
            }
        }
    }

    override fun isSingleInstance(): Boolean {
        return true
    }

    /**
     * Constant identifier that SingleInstanceDialog receives for this dialog.
     */
    override fun getDialogId(): Int {
        return 65282
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh LayoutParams replaces the window attributes as a whole, so only the dim flag and
        // an 80% dim amount are set here.
        val params = WindowManager.LayoutParams()
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        params.dimAmount = 0.8f
        window!!.attributes = params

        setContentView(R.layout.friends__friend_info_dialog)

        val topBackground = findViewById<View>(R.id.vg_ffid_top_bg)
        // Matches the top band to the action bar height, so the header lines up with other
        // screens.
        topBackground.layoutParams.height = UiStyleActivity.getActionBarSize()


        val closeButton = findViewById(R.id.btn_ffid_close) as Button
        closeButton.setOnClickListener { v -> onCloseClick(v) }

        // Clearing the cache and disabling it make every start fetch the info page fresh.
        webView.clearCache(true)
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        webView.setBackgroundColor(Color.TRANSPARENT)          // make webview transparent during loading web page
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)   // make webview transparent

        // The timeout and load listener come from shared defaults, and the subclass adds only
        // transparency handling.
        val webClient = FriendInfoWebClient()
        webClient.setTimeout(AppWebViewClient.defaultTimeout)
        webClient.setLoadListener(WebPageLoader.defaultListener)
        webView.webViewClient = webClient

        WebManager.applyWebSettings(webView)

        val profileImagePath = friendInfo.profileImagePath
        // The image is loaded only when the path is non-blank and the file exists, so otherwise
        // the layout's own image stays.
        if (!profileImagePath.isNullOrBlank() && File(profileImagePath).exists()) {
            val profileImage = Drawable.createFromPath(friendInfo.profileImagePath)
            val profileImageView = findViewById(R.id.iv_ffid_friend) as ImageView
            profileImageView.setImageDrawable(profileImage)
        }

        val nameView = findViewById(R.id.tv_ffid_friend_name) as TextView
        nameView.text = friendInfo.nickName



        // Attached for every friend type, but onPhoneClick ignores type 0.
        phoneView.setOnClickListener { v -> onPhoneClick(v) }

        // For type 0 the whole bottom button group is hidden, so the talk and booking listeners
        // are never set.
        if (friendInfo.type == 0) {
            val buttonGroupView = findViewById<View>(R.id.vg_ffid_bottom_btn_group)
            buttonGroupView.visibility = View.GONE
        } else {
            val talkButton = findViewById<View>(R.id.btn_ffid_talk)
            talkButton.setOnClickListener(talkClickListener)

            val bookingButton = findViewById<View>(R.id.btn_ffid_booking)
            bookingButton.setOnClickListener(bookingClickListener)
        }
    }

    override fun onStart() {
        super.onStart()

        val pageUrl = WebUrls.getPageUrl(R.string.url_page__friends_info_popup).url

        val paramBuilder = HttpRequest.RequestParams()
        // The body is the URL-encoded query string, for example mb_os=1 with mb_no set to the
        // friend's server id, sent as a POST.
        paramBuilder.put("mb_os", "1")
        paramBuilder.put("mb_no", friendInfo.serverId)

        try {
            // If encoding fails, the web view is cleared instead of loading.
            webView.postUrl(pageUrl, paramBuilder.toQueryString().toByteArray())
        } catch (e: UnsupportedEncodingException) {
            webView.clearWebView()
        }

        // An invisible view receives no touches, so onPhoneClick cannot fire while the phone view
        // stays in this reset state.
        phoneView.text = ""
        phoneView.visibility = View.INVISIBLE
    }


    /**
     * An inner class reaches the dialog's webView. It applies the transparent background and
     * software layer again once each page finishes.
     */
    private inner class FriendInfoWebClient : AppWebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            webView.setBackgroundColor(Color.TRANSPARENT)
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }
}
