/*
 * Supplies shared app-bar and resume behaviour for activities built on UiStyleActivity. It builds
 * the title bar as a colored RelativeLayout holding one bold TextView and picks the default
 * action-bar style. It shows the back arrow only when the activity is not its task's root. When
 * its resume hook runs, clearNotifications clears the app's badge count and notifications and
 * resets the stored room id.
 */
package app.base

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import app.base2.UiStyleActivity
import app.base2.UiStyleActivity.TopUiStyle
import app.core.ColorResolver
import kr.co.solrerio.android.solrerio.DeviceUtils
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R
import app.common.PrefsHelper

abstract class BaseActivity : UiStyleActivity() {
    /**
     * Passes the default indicator color and the standard back-arrow drawable to the parent's
     * setHomeAsUp, so callers only choose visibility.
     */
    fun setBackArrow(visible: Boolean) = super.setHomeAsUp(visible, R.color.app_bar__home_as_up_indicator_color_default, R.drawable.abc_ic_ab_back_material)

    override fun createTitleViews(): Pair<View?, TextView?> {
        val cr = ColorResolver

        val bgColor = cr.getColor3(this, R.color.app_bar__bg_default)
        val titleRelativeLayout = RelativeLayout(this)
        titleRelativeLayout.setBackgroundColor(bgColor)

        val titleTextView = TextView(this)
        titleTextView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        titleTextView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // A transparent text background lets the container's app-bar color show through behind the
        // title.
        titleTextView.setBackgroundColor(cr.getColor3(this, R.color.def_transparent))
        titleTextView.isSingleLine = true
        titleTextView.setTextColor(cr.getColor3(this, R.color.app_bar__title_color_default))


        titleTextView.setTypeface(null, Typeface.BOLD)
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f)
        titleRelativeLayout.addView(titleTextView)

        DeviceUtils.update()

        return Pair(titleRelativeLayout, titleTextView)
    }

    override fun defaultUiStyle(): TopUiStyle {
        return TopUiStyle.ActionBarDefault
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A task root has nothing beneath it in the task to return to, so it gets no arrow.
        this.setBackArrow(!this.isTaskRoot)
    }

    override fun onResumeExtra() {
        // Whenever the parent calls this hook, all of the app's notifications and its badge count
        // are cleared.
        clearNotifications(this)
    }

    companion object {

        /**
         * Clears every notification shown by the app and resets the stored room id.
         */
        fun clearNotifications(activity: Activity) {
            MyApplication.instance.clearBadgeCount()

            val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
            PrefsHelper.setLastRecvRoomId(0L)
        }
    }
}
