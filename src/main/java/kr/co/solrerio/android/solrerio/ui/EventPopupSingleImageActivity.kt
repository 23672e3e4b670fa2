/*
 * Decides whether an event popup should open and, once it is open, shows a single image that can
 * lead to an event web page. createPopupIntent checks a dismissal time in "PrefEtcData", looks for
 * an event whose end time from getEventEndTime has not yet passed, and builds an intent that
 * carries the chosen event id under getEventIdExtraKey. The activity reads that id to pick URL and
 * title resources and opens WebViewActivity. On returning from the web page, closing or pressing
 * back, it calls showIntroOrFinish, which asks IntroActivity.state for the next screen.
 * onClickHideNext stores the time until which createPopupIntent returns null.
 */
package kr.co.solrerio.android.solrerio.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import app.base.BaseActivity
import app.common2.AppConstants
import app.core.SyLog
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebUrls
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import app.base2.UiStyleActivity
import app.util.DateUtils

class EventPopupSingleImageActivity : BaseActivity() {

    companion object {

        /**
         * The trailing zone field lets each end-time string carry its own offset.
         */
        fun getDatePattern(): String = "yyyyMMddHHmmss zzz"

        fun getNoEventId(): Int {
            return 0
        }

        fun getAmateurEventId(): Int {
            return 1
        }

        // 인탠트의 이벤트 아이디 엑스트라 키
        fun getEventIdExtraKey(): String {
            return "EventPopupId"
        }

        // 이벤트 아이디 해당하는 이벤트의 고유시간정보
        fun getEventEndTime(eventId: Int): Long {

            // Maps an id to its end-time text; unknown ids get null, which the caller turns into
            // 0.
            fun getEndTimeString(): String? {
                return when (eventId) {
                    getNoEventId() -> {
                        "20160903000000 GMT+09:00"
                    }
                    getAmateurEventId() -> {
                        "20150901000000 GMT+09:00"
                    }
                    else -> {
                        null
                    }
                }
            }

            val endTimeString = getEndTimeString()
            if (endTimeString == null || endTimeString.isBlank()) {
                return 0
            }

            // Locale.US makes the parse independent of the device locale; a parse error also
            // yields 0, an end time that the current time always exceeds.
            val simpleDateFormat = SimpleDateFormat(getDatePattern(), Locale.US)
            try {
                return simpleDateFormat.parse(endTimeString).time
            } catch(e: ParseException) {
                e.printStackTrace()
                return 0
            }
        }


        fun createPopupIntent(ctx: Context): Intent? {

            val nowTime = System.currentTimeMillis()

            val etcPref = ctx.getSharedPreferences("PrefEtcData", Context.MODE_PRIVATE)
            // The current time is the default, so with no stored value closeOnedayTime equals
            // nowTime, the > test fails and the popup may proceed; only a stored time later than
            // now suppresses it.
            val closeOnedayTime = etcPref.getLong("EventPopup.CloseOnedayTime", nowTime)
            if (closeOnedayTime > nowTime) {
                return null
            }


            // 이벤트 아이디 체크
            val eventIdList = arrayOf(
                    getNoEventId()
            ) // 랜덤 참조할 이벤트 아이디


            var checkedValidType: Int = 0

            var skipEventId: Int = -1
            // Stops at the first event whose end time is now or later; if none qualifies,
            // skipEventId stays -1 and the method returns null.
            for (eventId in eventIdList) {
                if (getEventEndTime(eventId) >= nowTime) {
                    skipEventId = eventId
                    break
                }
            }
            if (skipEventId == -1) {
                checkedValidType = 0

            } else {
                checkedValidType = 1
            }

            if (checkedValidType == 0) {
                return null
            }

            val openEventId: Int
            if ( checkedValidType == 1 ) { // 랜덤뽑기
                // Keeps the index in range by taking the remainder modulo the list size; with the
                // single id listed, every draw from 0 to 9 gives index 0.
                val rand = (Math.random() * 10).toInt() % eventIdList.size
                openEventId = eventIdList[rand]


            } else {
                openEventId = getNoEventId()
            }

            if (openEventId == -1) {
                return null
            }


            val intent = Intent(ctx, EventPopupSingleImageActivity::class.java)
            intent.putExtra(getEventIdExtraKey(), openEventId)
            return intent
        }
    }

    /**
     * Set once the event page has been started, so the onResumeSetup that runs on return leaves
     * the popup through showIntroOrFinish.
     */
    private var webOpened: Boolean = false

    override fun defaultUiStyle(): UiStyleActivity.TopUiStyle {
        return UiStyleActivity.TopUiStyle.ActionBarOnlyHide
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.event_popup__single_image_activity)
    }

    override fun onResumeSetup() {

        // 인탠트 정보체크

        val extras = intent.extras
        // Without extras, the image is not set and the return-from-web check is skipped.
        if (extras == null) {
            return
        }

        extras.getInt(getEventIdExtraKey())

        findViewById<ImageView>(R.id.event_popup__single_image_view).setImageResource(R.drawable.etc__transparent_bg)


        // biz logic
        if (webOpened) {

            showIntroOrFinish()
        }
    }


    /**
     * Calls super first and then hands control to showIntroOrFinish.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        showIntroOrFinish()
    }



    fun onClickClose(v: View?) {
        showIntroOrFinish()
    }

    fun onClickHideNext(v: View?) {

        val nowTime = System.currentTimeMillis()

        // The stored value is compared with the current time in createPopupIntent; while it is
        // later than now, no popup intent is made.
        val closeOnedayTime = DateUtils.atTime(nowTime, 0, 0, 0, false)
        getSharedPreferences("PrefEtcData", Context.MODE_PRIVATE).edit().run {

            putLong("EventPopup.CloseOnedayTime", closeOnedayTime)
            apply()
        }

        showIntroOrFinish()
    }

    fun onClickEventImage(v: View?) {

        // open the Web of specific event


        val extras = intent.extras
        if (extras == null) {
            return
        }

        val eventId = extras.getInt(getEventIdExtraKey())


        val urlResId = getEventUrlRes(eventId)
        val titleResId = getEventTitleRes(eventId)

        // If either lookup returns -1 there is no page to open, so the popup is left just as after
        // a close.
        if (urlResId == -1 || titleResId == -1) { // invalid
            SyLog.warn("event detail resources is inavlid(eventId:" + eventId)
            showIntroOrFinish()
            return
        }

        // The URL text comes from resources and passes through WebUrls.toNoSslUrl before it is
        // handed to the web screen.
        val eventUrlString = WebUrls.toNoSslUrl(getString(urlResId))
        SyLog.debug("web url : " + eventUrlString)

        // 웹 화면으로 이동
        val intentToWeb = Intent(this, WebViewActivity::class.java).apply {

            putExtra("webPageType", AppConstants.Screen.EtcWeb)
            putExtra("title", getString(titleResId))
            putExtra("urlString", eventUrlString)
            putExtra("isSuffixUrl", false)
        }
        startActivity(intentToWeb)
        webOpened = true
    } // onClickEventImage


    private fun getEventUrlRes(eventId: Int): Int {

        when (eventId) {
            getAmateurEventId() -> {
                return -1
            }
            else -> {
                return -1
            }
        }
    }

    /**
     * Only the amateur event id has a title resource; every other id gives -1.
     */
    private fun getEventTitleRes(eventId: Int): Int {

        when (eventId) {

            getAmateurEventId() -> {
                return R.string.top_title__event__amateur_championship
            }
            else -> {
                return -1
            }
        }
    }


    /**
     * Starts whatever next screen IntroActivity.state supplies, then finishes this one unless that
     * next screen is this same activity class.
     */
    fun showIntroOrFinish() {

        val pair = IntroActivity.state

        var rootExists: Boolean = false

        val nextIntent = pair?.createNextIntent(this)
        if (nextIntent != null) {

            // The "IpphActivityClass" extra names the target screen class; a match means this
            // activity stays open instead of finishing.
            val obj = nextIntent.getSerializableExtra("IpphActivityClass")
            if (obj is Class<*>) { // 다음 화면이 이 화면인지 확인
                rootExists = (obj == EventPopupSingleImageActivity::class.java)
            }


            startActivity(nextIntent)
        }


        if (rootExists == true) //회귀
            return


        finish()
    }

}
