/*
 * Base activity that shapes the top of the screen (status bar, then an action bar with a system
 * title, a custom title view, or no bar) from a TopUiStyle the subclass picks in onCreate. Every
 * setContentView and addContentView override first requests the no-title feature when needed, then
 * marks content as set and reapplies the style, so the style always follows the current layout.
 * Lifecycle events are forwarded to BaseApplication, and keep-screen-on is switched on resume and
 * off on pause. Result launchers are stored under caller-chosen request ids. Companion helpers
 * measure the action bar, detect a launcher start and restart the app.
 */
package app.base2

import android.app.ActionBar
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.R

import app.core.BaseApplication
import app.core.DeviceFeatures
import app.core.AppStateMonitor
import app.core.Logger2
import app.core.SyLog

import kotlin.system.exitProcess

abstract class UiStyleActivity : AppCompatActivity() {


    /**
     * Assigned in onCreate from defaultUiStyle(). Any method that reads it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var topUiStyle: TopUiStyle
    /**
     * Becomes true after the first content call. From then on requestNoTitleFeature no longer asks
     * for the window feature.
     */
    private var contentViewSet: Boolean = false
    private var customView: View? = null
    private var titleView: View? = null
    private var titleText: String? = null
    private var resumed: Boolean = false
    private var keepScreenOn: Boolean = false
    /**
     * -1 means no resource title. updateTitle uses the resource only when the id is greater than
     * 0, and otherwise falls back to titleText.
     */
    private var titleResId: Int = -1
    /**
     * Filled by registerLaunchCallback and read by launchRequest. A later registration under the
     * same id replaces the map entry.
     */
    private val activityLaunchers = HashMap<Int, ActivityResultLauncher<Intent>>()


    /**
     * ActionBarDefault shows the bar's own title, and ActionBarCustom puts the views from
     * createTitleViews into the bar. The two full-screen styles hide the status bar and the bar.
     * ActionBarOnlyHide keeps the status bar but hides the bar. FullScreen can't be entered or
     * left through setTopUiStyle.
     */
    enum class TopUiStyle {
        ActionBarDefault,
        ActionBarCustom,
        ActionBarOnlyHide,
        FullScreenChangeable,
        FullScreen,
    }



    /**
     * Only FullScreen asks for FEATURE_NO_TITLE, and the request only works before content exists.
     * A thrown exception is swallowed; after content is set, the call just logs.
     */
    private fun requestNoTitleFeature() {
        val style = topUiStyle
        if (style != TopUiStyle.FullScreen) {
            return
        }
        if (!contentViewSet) {
            try {
                supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
            } catch (e: Exception) {
                return
            }
        } else {
            SyLog.info("this function only call before Activity.setContentView()")
        }
    }

    /**
     * Same order as every setContentView override: request the feature, add the content, mark it
     * set, then apply the style so the bars match.
     */
    override fun addContentView(view: View?, params: ViewGroup.LayoutParams?) {
        requestNoTitleFeature()
        super.addContentView(view, params)
        contentViewSet = true
        applyUiStyle()
    }


    protected fun setTopUiStyle(newTopStyle: TopUiStyle) {
        // The check runs both ways. Switching into FullScreen or out of it is refused with a log
        // line, and the style and bars stay unchanged.
        if (topUiStyle == TopUiStyle.FullScreen || newTopStyle == TopUiStyle.FullScreen) {
            // can't change this mode (requestNoTitleFeature() cannot work change of this mode)
            SyLog.info("FullScreen cannot change.")
        }
        else {
            topUiStyle = newTopStyle
            applyUiStyle()
        }
    }


    /**
     * Returns null when the application isn't a BaseApplication, so every callback call below is
     * skipped through ?.
     */
    open fun getAppCallbacks(): BaseApplication? {
        return application as? BaseApplication
    }


    protected fun getTitleView(): View? {
        return titleView
    }

    protected fun getCustomView(): View? {
        return customView
    }


    protected fun isUiResumed(): Boolean {
        return resumed
    }

    protected open fun shouldKeepScreenOn(): Boolean {
        return false
    }

    /**
     * 외부에서 액티비티 런처를 실행하는 인출함수
     */
    fun launchRequest(requestId: Int, prIntent: Intent) {
        // The id must have been registered first with registerLaunchCallback. Otherwise a warning
        // is logged and nothing is launched.
        val launcher: ActivityResultLauncher<Intent>? = activityLaunchers[requestId]
        if (null == launcher) {
            Logger2.warn("[ActivityResult] reqId($requestId) launcher is empty. dont register callback.")
            return
        }
        launcher.launch(prIntent)
    }


    protected abstract fun createTitleViews(): Pair<View?, View?>
    protected abstract fun defaultUiStyle(): TopUiStyle //TopUiStyle.ActionBarCustom ...


    protected abstract fun onResumeSetup()
    protected abstract fun onResumeExtra()



    open fun notifyConfigurationChanged(newConfig: Configuration) {
        getAppCallbacks()?.handlePreConfigChanged(this, newConfig)
    }

    /**
     * On Android 10 and later this returns without notifying. Earlier versions get
     * handlePreCreated before super.onCreate runs.
     */
    open fun dispatchCreate(savedInst: Bundle?) {
        if (DeviceFeatures.instance.isAndroid10OrLater()) {
            return
        }
        getAppCallbacks()?.handlePreCreated(this, savedInst)
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        // The application is told about the new configuration before AppCompat handles it in
        // super.
        notifyConfigurationChanged(newConfig)
        super.onConfigurationChanged(newConfig)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The hook runs before super.onCreate. Style and keep-screen-on are read only once, after
        // it, so later changes to shouldKeepScreenOn() have no effect.
        dispatchCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        topUiStyle = defaultUiStyle()
        keepScreenOn = shouldKeepScreenOn()
    }



    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent() calls, for example in isLauncherActivity, see the newest intent rather
        // than the one that created the activity.
        setIntent(intent)  // just set new value to old Activity
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up/home item triggers onHomePressed, which by default goes back. The item still
        // passes to super and is not reported as consumed here.
        if (item.itemId == android.R.id.home) {
            onHomePressed()
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onPause() {
        super.onPause()
        resumed = false
        if (keepScreenOn) {
            // Clears the flag only when it was added on resume, so the screen can turn off while
            // paused.
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        getAppCallbacks()?.updateActivityRef(false, this)
    }


    override fun onRestoreInstanceState(savedInst: Bundle?, persistentState: PersistableBundle?) {
        super.onRestoreInstanceState(savedInst, persistentState)
    }


    override fun onResume() {
        super.onResume()

        onResumeSetup()

        // onResumeSetup runs on every resume, while onResumeExtra runs only when AppStateMonitor
        // reports a return to the foreground.
        if (AppStateMonitor.isReturnedToForeground()) {  // 전면전환된 경우
            onResumeExtra()
        }

        // resumed and the keep-screen-on flag are set after the subclass hooks, so isUiResumed() is
        // still false inside onResumeSetup and onResumeExtra.
        resumed = true
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        getAppCallbacks()?.updateActivityRef(true, this)
    }


    protected open fun onHomePressed() {
        onBackPressed()
    }


    /**
     * Only the two action-bar styles can show a title, and any other style logs an error. In
     * ActionBarDefault the platform bar is used only when AppCompat's bar is null. A resource id
     * above 0 beats titleText, and a missing titleText shows as an empty string.
     */
    protected fun updateTitle() {
        var ab: ActionBar? = null
        if (topUiStyle == TopUiStyle.ActionBarDefault) {
            var supAb:androidx.appcompat.app.ActionBar? = supportActionBar
            if(null == supAb) {
                ab = actionBar
            }
            if (titleResId > 0) {
                try {
                    if(null != supAb) supAb.setTitle(titleResId)
                    if(null != ab) ab.setTitle(titleResId)
                }
                catch (e: Exception) {
                    e.printStackTrace()

                    if(null != supAb) supAb.setTitle("")
                    if(null != ab) ab.setTitle("")
                }
            }
            else {
                val title:String = titleText ?: ""
                if(null != supAb) supAb.setTitle(title)
                if(null != ab) ab.setTitle(title)
            }
        }
        else if (topUiStyle == TopUiStyle.ActionBarCustom) {
            // With ActionBarCustom the text goes into titleView, the second view from
            // createTitleViews. That view must be a TextView.
            if (titleView is TextView) {
                val tv = titleView as TextView
                if (titleResId > 0) {
                    try {
                        tv.setText(titleResId)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                        tv.text = ""
                    }
                }
                else {
                    val title:String = titleText ?: ""
                    tv.text = title
                }
            }
            else {
                SyLog.error("actionbar custom title view can't be set text")
            }
        }
        else {
            SyLog.error("invalid top style : $topUiStyle")
        }
    }


    /**
     * 결과 콜백값을 받아들이는 방식으로 Activity 를 실행하는 함수
     * - 보통 콜백값이 중요하지 않은 경우에는 콜백을 등록하지 않고 직접 startActivity 으로 호출하면 됨
     * - request id 가 중복되면 앞에서 등록된 req, callback 조합은 덮어씌워진다
     */
    fun registerLaunchCallback(requestId: Int, callback: ActivityResultCallback<ActivityResult>) {

        // AndroidX requires this registration before the activity reaches STARTED, so callers
        // should register during creation, before launchRequest uses the id.
        val al = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), callback)
        if (activityLaunchers.containsKey(requestId)) {
            Logger2.warn("[ActivityResult]duplicated request id : $requestId")
        }
        activityLaunchers[requestId] = al
    }


    override fun setContentView(layoutResId: Int) {
        requestNoTitleFeature()
        super.setContentView(layoutResId)
        contentViewSet = true
        applyUiStyle()
    }


    protected fun setTitleResId(resId: Int) {
        titleResId = resId
        updateTitle()
    }


    protected fun setTitleText(text: String?) {
        titleText = text
        updateTitle()
    }


    protected fun setTitleView(view: View?) {
        // Doesn't refresh the title. The next applyUiStyle call in ActionBarCustom or
        // ActionBarDefault overwrites this view.
        titleView = view
    }


    /**
     * Two separate steps: first show or hide the status bar, then set up or hide the action bar
     * for the current style.
     */
    protected fun applyUiStyle() {
        val fullScreenStyles = arrayOf(TopUiStyle.FullScreenChangeable, TopUiStyle.FullScreen)
        if (fullScreenStyles.contains(topUiStyle)) {
            // 상태바 없애기
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(WindowInsets.Type.statusBars())
                window.insetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            else {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
        else {
            // 상태바 다시 보여주기
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.show(WindowInsets.Type.statusBars())
            }
            else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }

        val abStyles = arrayOf(TopUiStyle.ActionBarDefault, TopUiStyle.ActionBarCustom)
        if (abStyles.contains(topUiStyle)) { // 기본 화면 모드
            var supAb:androidx.appcompat.app.ActionBar? = supportActionBar
            var ab: ActionBar? = null
            if(null == supAb) {
                ab = actionBar
            }
            supAb?.show()
            ab?.show()

            // Default mode removes any custom view and forgets both view references, so
            // updateTitle writes to the bar's own title.
            if (topUiStyle == TopUiStyle.ActionBarDefault) {
                supAb?.apply {
                    setDisplayShowTitleEnabled(true)
                    setDisplayShowCustomEnabled(false)
                    setCustomView(null)
                }
                ab?.apply{
                    setDisplayShowTitleEnabled(true)
                    setDisplayShowCustomEnabled(false)
                    setCustomView(null)
                }
                customView = null
                titleView = null
            }
            else {
                // Custom mode calls createTitleViews on every apply, so each content set or style
                // change builds fresh views. The first view fills the bar with MATCH_PARENT, and
                // the second gets the title.
                val viewPair = createTitleViews()
                customView = viewPair.first
                titleView = viewPair.second
                supAb?.apply {
                    setHomeButtonEnabled(false)
                    setDisplayHomeAsUpEnabled(false)
                    setDisplayShowHomeEnabled(false)
                    setDisplayShowTitleEnabled(false)
                    setDisplayUseLogoEnabled(false)
                    setDisplayShowCustomEnabled(true)

                    val params = androidx.appcompat.app.ActionBar.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)

                    setCustomView(this@UiStyleActivity.customView, params)
                }
                ab?.apply{
                    setHomeButtonEnabled(false)
                    setDisplayHomeAsUpEnabled(false)
                    setDisplayShowHomeEnabled(false)
                    setDisplayShowTitleEnabled(false)
                    setDisplayUseLogoEnabled(false)
                    setDisplayShowCustomEnabled(true)

                    val params = ActionBar.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)

                    setCustomView(this@UiStyleActivity.customView, params)
                }
            }
            // Runs after the views are in place, so a title set earlier reaches the new titleView
            // or the bar.
            updateTitle()
        }
        else {
            // hide() returns Unit, so the platform bar is hidden only when supportActionBar is
            // null.
            supportActionBar?.hide() ?: actionBar?.hide()
        }
    }

    protected open fun setHomeAsUp(enabled: Boolean, colorResId: Int = -1, iconResId: Int = R.drawable.abc_ic_ab_back_material) {
        if (enabled) {
            var color = -1
            // A colour resource id above 0 is used directly. Otherwise the theme's
            // colorPrimaryDark is used.
            if (colorResId > 0) {
                color = ContextCompat.getColor(this, colorResId)
            }
            else { // use default color : colorPrimaryDark
                val tv = TypedValue()
                theme.resolveAttribute(android.R.attr.colorPrimaryDark, tv, true)
                color = tv.data
            }

            val icon = ResourcesCompat.getDrawable(resources, iconResId, null)
            // BlendModeColorFilter needs API 29; older versions use the PorterDuff overload. Both
            // tint with SRC_ATOP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                icon?.setColorFilter(BlendModeColorFilter(color, BlendMode.SRC_ATOP))// require API 29 or later
            }
            else {
                icon?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP) // deprecated in API 29
            }

            // As in updateTitle, the platform bar is used only when there is no AppCompat bar.
            if (null != supportActionBar) {
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setHomeAsUpIndicator(icon)
            }
            else if(null != actionBar) {
                actionBar?.setDisplayHomeAsUpEnabled(true)
                actionBar?.setHomeAsUpIndicator(icon)
            }
        }
        else {
            // Disabling only hides the up button; the earlier tinted indicator isn't reset.
            if (null != supportActionBar) {
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }
            else if(null != actionBar) {
                actionBar?.setDisplayHomeAsUpEnabled(false)
            }
        }
    }


    override fun setContentView(view: View?) {
        requestNoTitleFeature()
        super.setContentView(view)
        contentViewSet = true
        applyUiStyle()
    }


    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        requestNoTitleFeature()
        super.setContentView(view, params)
        contentViewSet = true
        applyUiStyle()
    }


    companion object {

        /**
         * 액션바 사이즈 결과
         */
        fun getActionBarSize(): Int {
            // Uses the application theme's actionBarSize. An unresolved attribute returns 0, and a
            // negative result falls back to 48 dp, e.g. 96 px at density 2.0.
            val pixels = 0
            val ctx = BaseApplication.instance.applicationContext
            val dm: DisplayMetrics = ctx.resources.displayMetrics
            val typedValue = TypedValue()
            val result = if (ctx.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) TypedValue.complexToDimensionPixelSize(typedValue.data, dm) else pixels
            return if (result < 0) {
                (48 * dm.density).toInt() // default
            } else {
                result
            }
        }


        /**
         * 런처에서 실행된 액티비티인지 판별
         */
        fun isLauncherActivity(activity: Activity): Boolean {
            val intent = activity.intent
            // True only when the action is MAIN and LAUNCHER is among the categories. A null
            // action or category set gives false.
            if (intent.action != null && intent.categories != null) {
                val categories = intent.categories
                for (category in categories) {
                    if (category == Intent.CATEGORY_LAUNCHER && intent.action == Intent.ACTION_MAIN)
                        return true
                }
            }
            return false
        }



        /**
         * Closes every activity in the task before anything else. The package must have a launch
         * intent, or !! throws a NullPointerException.
         */
        fun restartApp(activity: Activity, restartOpt:Int = 0) { // app 재시작
            activity.finishAffinity()

            val intent: Intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
            // makeRestartActivityTask starts the launch component as the root of a new, cleared
            // task. restartOpt travels under restartAppOptKey.
            val mainIntent = Intent.makeRestartActivityTask(intent.component)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            mainIntent.putExtra(BaseApplication.restartAppOptKey, restartOpt)
            activity.startActivity(mainIntent)

            // The process is killed right after startActivity, so the new task starts in a fresh
            // process.
            exitProcess(0)
        }
    }

}
