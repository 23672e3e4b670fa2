/*
 * Implements double-press-to-exit. A first back press shows a reminder toast and opens a
 * two-second window, and a second press inside that window runs the optional callback and ends the
 * app. The message is picked from the default locale at construction and can be replaced with
 * updateMessage. Without a message, the first press is still swallowed, only silently.
 */
package app.util

import android.app.Activity
import android.widget.Toast
import app.base2.BaseActivity
import app.core.BaseApplication
import kr.co.solrerio.android.solrerio.MyApplication
import java.util.Locale

class BackPressHandler(useConfirm: Boolean, private val callback: ExitCallback?)
{
    private var lastBackPressTime = 0L
    private var toast: Toast? = null
    private var exitApp = false
    private var eventClass = BaseActivity::class

    private var message: String? = null


    init {
        if (useConfirm) {
            message = if (Locale.getDefault().language.equals(
                    Locale.KOREA.language, ignoreCase = true
                )
            ) {
                "'뒤로가기'버튼을 한번 더 누르시면 종료됩니다."
            } else {
                "If you click 'Back' button again, this app will be closed."
            }
        }
    }


    fun onBackPressed(activity: Activity)
    {
        val now = System.currentTimeMillis()
        // For example, presses at 1000 and 2500 ms exit, while presses at 1000 and 3500 ms just
        // restart the window.
        if (now > (lastBackPressTime + 2000)) {
            lastBackPressTime = now
            if (!message.isNullOrEmpty()) {
                toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                toast?.show()
            }
            return
        }

        toast?.cancel()
        toast = null
        callback?.run()
        if (!exitApp) {
            // finishAffinity closes this task's activities before exit(0) ends the process.
            activity.finishAffinity()
            System.runFinalization()
            System.exit(0)
        } else {
            MyApplication.instance.restartApp(BaseApplication.RestartType.EXIT, eventClass, null)
        }
    }

    /**
     * Null or empty keeps the two-press rule but shows no toast.
     */
    fun updateMessage(message: String?) {
        this.message = message
    }

    //region Interface
    interface ExitCallback {
        fun run()
    }
    //endregion
}
