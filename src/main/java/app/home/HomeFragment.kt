/*
 * Drives the home tab screen: a profile card with nickname, image and point and coin balances, a
 * menu grid, an event banner pager, a recently visited course pager, and entry points for QR and
 * code login. The view is built once in createContentView. loadData refreshes it whenever isLoaded
 * flips from false to true in onResume or hide, while onPause and show stop both pagers and clear
 * the flag. Logged-out taps on QR scan or point purchase record pendingAction and open the login
 * screen. QR scanning runs through a camera permission check, an activity-result launcher and a
 * QrLoginManager task that is cancelled on pause unless a permission check holds it.
 */
package app.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.viewpager2.widget.MarginPageTransformer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import kotlin.math.ceil
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.LoginActivity
import kr.co.solrerio.android.solrerio.ui.main.QRCodeScanActivity
import kr.co.solrerio.android.solrerio.ui.purchase.PointPurchaseInputActivity
import kr.co.solrerio.android.solrerio.web.MyInfoWebActivity
import kr.co.solrerio.android.solrerio.web.VideoWebActivity
import kr.co.solrerio.android.solrerio.web.WebManager.WebStack
import kr.co.solrerio.android.solrerio.web.WebUrls
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import app.base2.CachedViewFragment
import banner.BannerAdapter
import app.callback.MapCallback
import app.common2.AppConstants
import app.common2.AppConstants.Screen
import app.common2.ValueListener
import app.core.SyLog
import app.download.RecentCcCache
import app.download.RecentCcInfo
import app.model.EventBannerInfo
import app.qr.QrLoginManager
import app.ui.binding.HomeFragmentBinding
import auth.UserInfoTask
import auth.UserSession
import app.util.DeviceHelper
import app.util.HttpRequest
import app.util.PermissionChecker
import app.common.ImageResizer
import app.common.KakaoShareHelper
import app.common.PermissionDialogFactory

/**
 * Also acts as the item click listener of the favorite menu grid, wired in createContentView, so
 * onItemClick receives grid positions.
 */
class HomeFragment : CachedViewFragment(), AdapterView.OnItemClickListener {
    private lateinit var _menuAdapter: MainMenuAdapter
    private lateinit var _eventListAdapter: BannerAdapter
    private lateinit var _recentCcListAdapter: CcListAdapter
    private lateinit var _bd: HomeFragmentBinding
    /**
     * Holds the running QR login. It is non-null only between startQrLogin and either
     * cancelQrLogin or permissionResultCallback, which cancelQrLoginIfActive relies on to report
     * whether a login was active.
     */
    private var qrLoginTask: QrLoginManager? = null
    /**
     * Set while a camera permission check is open. CameraPermissionCallback clears it, and
     * loadData and stopIfNotRequesting consult it before doing anything else.
     */
    private var permissionRequest: PermissionChecker? = null
    /**
     * True once loadData has run for the current visible period. It guards onResume and hide so
     * that repeated calls load only once.
     */
    private var isLoaded: Boolean = false
    private var qrScanLauncher: ActivityResultLauncher<Intent>? = null
    private val pendingNone: Int = 0
    private val pendingLoginForCamera: Int = 1
    private val pendingLoginForPoint: Int = 2
    /**
     * Auto-scroll timing shared by both pagers: each page stays for 10 seconds, and the slide to
     * the next page takes 1 second.
     */
    private val autoScrollIntervalMs: Long = 10000L
    private val transitionDurationMs: Long = 1000L
    /**
     * Records which action a login detour was started for. After login, loadData compares it with
     * pendingLoginForCamera.
     */
    private var pendingAction: Int = pendingNone


    /**
     * Builds the view once. All listeners are attached here, the event banner list is read from
     * the session only at this point, and the QR result launcher is registered before any scan can
     * start.
     */
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ViewGroup {
        // ViewBinding 설정
        _bd = HomeFragmentBinding.inflate(layoutInflater, container, false)

        // binding view click listener setup
        _bd.btnMhfUserInfo.setOnClickListener(menuClickListener)
        _bd.btnMhfUserScreenSettings.setOnClickListener(menuClickListener)
        _bd.btnMhfUserPoint.setOnClickListener(menuClickListener)
        _bd.btnMhfUserPointPurchase.setOnClickListener(menuClickListener)
        _bd.btnMhfUserPointPurchaseKo.setOnClickListener(menuClickListener)
        _bd.btnMhfUserCoin.setOnClickListener(menuClickListener)
        _bd.btnMhfNatureLoginQr.setOnClickListener(qrScanClickListener)
        _bd.btnMhfNatureLoginCode.setOnClickListener(codeLoginClickListener)

        // Menu list setup
        _menuAdapter = MainMenuAdapter(WeakReference(requireActivity()), MenuListManager.getHomeTabMenuList())
        _bd.gvMhfFavoriteMenu.adapter = _menuAdapter
        _bd.gvMhfFavoriteMenu.onItemClickListener = this
        updateMenuHeight()

        // Event pager
        val eventList = UserSession.getInstance().eventBanners
        // With no banners the pager stays hidden and _eventListAdapter is never initialized.
        // loadData starts auto-scroll only on a visible pager, and the click listener is reached
        // only through the adapter, so the uninitialized field is not touched.
        if (eventList.size > 0) {
            _eventListAdapter = BannerAdapter(eventClickListener)
            _eventListAdapter.setItems(eventList as List<EventBannerInfo>)
            _bd.vpMhfEventBanner.visibility = View.VISIBLE
            _bd.vpMhfEventBanner.setAdapter(_eventListAdapter)
            // banner view swipe space settings
            val spaceVert = requireActivity().resources.getDimension(R.dimen.main_home_recent_cc_list_space_horz)
            _bd.vpMhfEventBanner.setPageTransformer(MarginPageTransformer(spaceVert.toInt()))
        } else {
            _bd.vpMhfEventBanner.visibility = View.GONE
        }

        // Recent CC pager
        _recentCcListAdapter = CcListAdapter(recentCcClickListener)
        _bd.vpMhfRecentCcBanner.setAdapter(_recentCcListAdapter)
        // Banner view swipe space settings
        val spaceVert = requireActivity().resources.getDimension(R.dimen.main_home_recent_cc_list_space_horz)
        _bd.vpMhfRecentCcBanner.setPageTransformer(MarginPageTransformer(spaceVert.toInt()))

        // UDR 아카데미 button
        _bd.btnMhfUdrAcademy.setOnClickListener(udrClickListener)

        // QR Code Launcher
        qrScanLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            qrScanCallback
        )

        return _bd.root
    }

    override fun show() {
        super.show()
        // Both pagers stop before the flag is checked, so scrolling halts on every call, as in
        // onPause.
        _bd.vpMhfEventBanner.stopAutoScroll()
        _bd.vpMhfRecentCcBanner.stopAutoScroll()
        if (!isLoaded) return
        isLoaded = false
        // Clearing isLoaded lets the next hide or onResume run loadData again.
        stopIfNotRequesting()
    }

    override fun hide() {
        super.hide()
        // isLoaded is shared with onResume, so loadData runs once until a pause or show clears
        // the flag.
        if (isLoaded) return
        isLoaded = true
        loadData()
    }


    private fun loadData() {
        // When the open permission check reports true here, the whole refresh is skipped for this
        // pass. isLoaded stays set, so the refresh runs again only after the next pause or show.
        if (permissionRequest?.checkOnResume2() == true) return

        // 프로필 갱신
        refreshProfile()

        // 로그인 대기 액션 처리
        if (pendingAction != pendingNone && UserSession.getInstance().isUserDataValid()) {
            if (pendingAction == pendingLoginForCamera) {
                pendingAction = pendingNone
                startQrScan()
                return
            }
        }

        // 계정 정보 갱신
        UserInfoTask.requestIfStale { task: AsyncTask<*, *, *>?, reqNo: Int ->
            if (task is UserInfoTask && isAdded) {
                task.result.let {
                    if (!it.isSuccess) return@requestIfStale
                    refreshProfile()
                    if (MenuListManager.resetMenuList()) {
                        updateMenuHeight()
                    }
                }
            }
        }

        // 메뉴 설정 변경 사항 적용
        if (MenuListManager.resetMenuList()) {
            updateMenuHeight()
        }

        // 이벤트 배너 시작
        if (_bd.vpMhfEventBanner.visibility == View.VISIBLE)
            _bd.vpMhfEventBanner.startAutoScroll(true, autoScrollIntervalMs, transitionDurationMs)
        else
            _bd.vpMhfEventBanner.stopAutoScroll()

        // 최근 방문 CC 리스트 갱신
        updateRecentCcList()

        // 최근 방문 CC 리스트 다시 받기
        if (!RecentCcCache.isUpdated) {
            val cache = RecentCcCache()
            cache.refresh { updateRecentCcList() }
        }
    }

    /**
     * Repaints the profile card from UserSession. When logged out, it shows the no-login message,
     * zero balances and blank image sources, so the image load below is skipped and the previous
     * image stays.
     */
    private fun refreshProfile() {
        val userInfoCache = UserSession.getInstance()
        val isLogin = userInfoCache.isUserDataValid()
        if (!isLogin) {
            _bd.tvMhfUserNick.text = getString(R.string.home_fm__no_login_msg)
        } else {
            @Suppress("DEPRECATION")
            _bd.tvMhfUserNick.text = Html.fromHtml(userInfoCache.homeNick)
        }
        // The logged-out state uses blanks and zeros for every value set below.
        val profileUrl = if (isLogin) userInfoCache.profileUrl else ""
        var profilePath: String
        val profileFile: File?
        val point: Int
        val coin: Int
        if (isLogin) {
            profilePath = userInfoCache.profileImgFilePath
            point = userInfoCache.point
            coin = userInfoCache.coin
        } else {
            profilePath = ""
            point = 0
            coin = 0
        }
        val kakaoShareHelper = KakaoShareHelper

        // The Japanese locale hides the whole point and coin block. Otherwise the block is shown
        // with exactly one purchase button visible: the Ko variant for Korean, the generic one for
        // any other locale.
        if (kakaoShareHelper.isJapanese()) {
            _bd.vMhfUserInfoGroup2Bg.visibility = View.GONE
            _bd.vMhfUserInfoGroup2HorzCenterLine.visibility = View.GONE
            _bd.ivMhfUserPointIcon.visibility = View.GONE
            _bd.tvMhfUserPointTitle.visibility = View.GONE
            _bd.tvMhfUserPointValue.visibility = View.GONE
            _bd.btnMhfUserPoint.visibility = View.GONE
            _bd.btnMhfUserPointPurchase.visibility = View.GONE
            _bd.btnMhfUserPointPurchaseKo.visibility = View.GONE
            _bd.ivMhfUserCoinIcon.visibility = View.GONE
            _bd.tvMhfUserCoinTitle.visibility = View.GONE
            _bd.tvMhfUserCoinValue.visibility = View.GONE
            _bd.btnMhfUserCoin.visibility = View.GONE
        } else {
            _bd.vMhfUserInfoGroup2Bg.visibility = View.VISIBLE
            _bd.vMhfUserInfoGroup2HorzCenterLine.visibility = View.VISIBLE
            _bd.ivMhfUserPointIcon.visibility = View.VISIBLE
            _bd.tvMhfUserPointTitle.visibility = View.VISIBLE
            _bd.tvMhfUserPointValue.visibility = View.VISIBLE
            _bd.btnMhfUserPoint.visibility = View.VISIBLE
            if (kakaoShareHelper.isKorean()) {
                _bd.btnMhfUserPointPurchase.visibility = View.GONE
                _bd.btnMhfUserPointPurchaseKo.visibility = View.VISIBLE
            } else {
                _bd.btnMhfUserPointPurchase.visibility = View.VISIBLE
                _bd.btnMhfUserPointPurchaseKo.visibility = View.GONE
            }
            _bd.ivMhfUserCoinIcon.visibility = View.VISIBLE
            _bd.tvMhfUserCoinTitle.visibility = View.VISIBLE
            _bd.tvMhfUserCoinValue.visibility = View.VISIBLE
            _bd.btnMhfUserCoin.visibility = View.VISIBLE
        }


        // value view setup
        val format = DecimalFormat("##,###,###")
        _bd.tvMhfUserPointValue.text = format.format(point) + " p"
        _bd.tvMhfUserCoinValue.text = format.format(coin) + " coin"

        // profile image setup
        if (profileUrl.isNotBlank() || profilePath.isNotBlank()) {
            profileFile = File(profilePath)
            val builder = Glide.with(this).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
            if (profileFile.exists()) {
                builder.load(profileFile).into(_bd.ivMhfUserImage)
            } else {
                val requestListener: RequestListener<Bitmap> = ImageLoadListener()
                val target: ProfileImageTarget = ProfileImageTarget(profilePath, this)
                builder.load(profileUrl).addListener(requestListener).into(target)
            }
        }
    }

    /**
     * Only logs the outcome of the profile download. Returning false from both callbacks lets
     * Glide go on to notify the target as usual.
     */
    class ImageLoadListener : RequestListener<Bitmap> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: com.bumptech.glide.request.target.Target<Bitmap>,
            isFirstResource: Boolean
        ): Boolean {
            val message = "download fail"
            SyLog.debug(message)
            return false
        }

        override fun onResourceReady(
            resource: Bitmap,
            model: Any,
            target: com.bumptech.glide.request.target.Target<Bitmap>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            val message = "download onResourceReady"
            SyLog.debug(message)
            return false
        }
    }

    /**
     * Receives the downloaded profile bitmap, stores it at filePath, and shows the stored file
     * rather than the bitmap itself.
     */
    class ProfileImageTarget(private val filePath: String, private val fragment: HomeFragment) :
        CustomTarget<Bitmap>() {

        /**
         * Called when Glide releases the bitmap. The view is emptied so that it stops drawing a
         * bitmap Glide may reuse.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
            val message = "image load clearted"
            SyLog.debug(message)
            fragment._bd.ivMhfUserImage.setImageDrawable(null)
        }

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val message = "into onResourceReady"
            SyLog.debug(message)
            val profileFile: File = File(filePath)

            // The file is written even when the fragment is no longer resumed, so a download that
            // finished in the background still serves the next refresh.
            ImageResizer.saveBitmap(resource, profileFile, 100)

            // Only a resumed fragment updates the view; otherwise the next loadData shows the
            // saved file.
            if (!fragment.isResumed) return
            try {
                val imageUri = Uri.fromFile(profileFile)
                fragment._bd.ivMhfUserImage.setImageURI(imageUri)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Shows or hides the recent course pager depending on whether RecentCcCache.cachedList is
     * empty.
     */
    private fun updateRecentCcList() {
        // 최근 방문 CC 배너 업데이트
        val size = RecentCcCache.cachedList.size
        if (size == 0) {
            _bd.vpMhfRecentCcBanner.visibility = View.GONE
            _bd.vpMhfRecentCcBanner.stopAutoScroll()
        } else {
            _bd.vpMhfRecentCcBanner.visibility = View.VISIBLE
            // The first fill hands the cached list to the adapter and jumps to page 0 without
            // animation. Later calls only notify the adapter that its data changed.
            if (_bd.vpMhfRecentCcBanner.getItemCount() == 0) {
                _recentCcListAdapter.submitList(RecentCcCache.cachedList)
                _bd.vpMhfRecentCcBanner.setCurrentItem2(0, false)
            } else {
                _recentCcListAdapter.notifyDataSetChanged()
            }
            // Restarted on every call that has items, with the same 10 second interval and 1
            // second transition as the event banner.
            _bd.vpMhfRecentCcBanner.startAutoScroll(
                true,
                autoScrollIntervalMs,
                transitionDurationMs
            )
        }
    }

    /**
     * Sizes the grid to fit all its rows instead of scrolling. Example: 7 items in 4 columns gives
     * ceil(1.75) = 2 rows, so the height is 2 item heights plus one row spacing, plus the
     * correction dimension. An empty menu gives 0 rows, leaving only the correction.
     */
    private fun updateMenuHeight() {
        // 그리드뷰 높이 어댑터에 맞게 설정
        _bd.apply {
            val gridCount = _menuAdapter.menuItems.size
            val gridColumnCount = resources.getInteger(R.integer.home_fm__menu_default_column_count)
            val gridRowCount = ceil(gridCount.toDouble() / gridColumnCount.toDouble()).toInt()
            var gridHeightMargin = 0
            val gridRowSpacing = gvMhfFavoriteMenu.verticalSpacing
            val mainMenuIconTopMargin = resources.getDimension(R.dimen.main_menu_item_icon_margin_top)
            val mainMenuIconWidth = resources.getDimension(R.dimen.main_menu_item_icon_wh)
            val mainMenuTextHeight = resources.getDimension(R.dimen.main_menu_item_title_h)
            val mainMenuItemHeight = mainMenuIconTopMargin + mainMenuIconWidth + mainMenuTextHeight
            if (gridRowCount != 0) {
                // Each row adds its item height plus spacing, and one spacing is subtracted
                // because spacing falls only between rows.
                gridHeightMargin = ((mainMenuItemHeight + gridRowSpacing) * gridRowCount - gridRowSpacing).toInt()
            }
            val lp = gvMhfFavoriteMenu.layoutParams
            lp.height = gridHeightMargin + resources.getDimension(R.dimen.main_menu_list_h_correction).toInt()
            _menuAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Single handler for the profile card buttons. onProfileClick tells them apart by comparing
     * the clicked view with the binding fields.
     */
    private val menuClickListener = View.OnClickListener(this::onProfileClick)

    private fun onProfileClick(v: View?) {
        val context = requireActivity()
        val intent: Intent
        val pageType: Screen

        when (v) {
            _bd.btnMhfUserInfo -> {
                intent = Intent(context, MyInfoWebActivity::class.java)
                intent.putExtra("webPageType", Screen.MyInfo)
            }
            // When logged out, the tap records pendingLoginForPoint and opens the login screen
            // instead of the purchase screen.
            _bd.btnMhfUserPointPurchase, _bd.btnMhfUserPointPurchaseKo -> {
                if (!UserSession.getInstance().isUserDataValid) {
                    pendingAction = pendingLoginForPoint
                    Toast.makeText(context, R.string.login__msg_login_need_service, Toast.LENGTH_LONG).show()
                    intent = Intent(context, LoginActivity::class.java)
                } else {
                    intent = Intent(context, PointPurchaseInputActivity::class.java)
                }
            }

            else -> {
                // Each remaining button maps to a web page type; any other view returns without
                // starting anything.
                when (v) {
                    _bd.btnMhfUserScreenSettings -> pageType = Screen.ScreenSetup
                    _bd.btnMhfUserPoint -> pageType = Screen.Point
                    _bd.btnMhfUserCoin -> pageType = Screen.Coin
                    else -> return
                }
                // The web stack is cleared before a web page opens from home, as the course and
                // UDR handlers also do.
                WebStack.clear()
                intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("webPageType", pageType)
            }
        }
        context.startActivity(intent)
    }

    private val qrScanClickListener = View.OnClickListener(this::onQrScanClick)

    /**
     * When logged out, the request is parked in pendingAction and the login screen opens; loadData
     * starts the scan later, once the session is valid. When logged in, the camera permission
     * check runs, and CameraPermissionCallback starts the scan.
     */
    private fun onQrScanClick(@Suppress("UNUSED_PARAMETER") v: View?) {
        val context = requireActivity()
        if (!UserSession.getInstance().isUserDataValid()) {
            pendingAction = pendingLoginForCamera
            Toast.makeText(context, R.string.login__msg_login_need_service, Toast.LENGTH_LONG).show()
            context.startActivity(Intent(context, LoginActivity::class.java))
            return
        }
        permissionRequest =
            PermissionDialogFactory.createPermissionDialog(context, arrayOf(Manifest.permission.CAMERA), CameraPermissionCallback(this))
        permissionRequest!!.check2()
    }

    /**
     * Proceeds only on a device with a camera. The scan result arrives in onQrScanResult through
     * qrScanLauncher.
     */
    private fun startQrScan() {
        val context = requireActivity()

        val cameraAvailable = DeviceHelper.checkCameraAvailable(context, R.string.etc__msg_not_support_camera)
        if (!cameraAvailable) return

        val appCfg = AppConfig
        // When debugTag is set, the scanner is skipped and that URL is used for login directly.
        if (appCfg.debugTag.isNotEmpty()) {
            startQrLogin(appCfg.debugTag)

        } else {
            val msg = context.getString(R.string.qrcode_login__msg_scan_qrcode)
            val intent = Intent(context, QRCodeScanActivity::class.java)
            intent.putExtra("PROMPT_MESSAGE", msg)
            // The launcher is null only before createContentView has run, and in that case nothing
            // is launched.
            qrScanLauncher?.launch(intent)
        }
    }

    private val qrScanCallback = ActivityResultCallback<ActivityResult> { r -> onQrScanResult(r) }

    /**
     * Only RESULT_OK is handled, so a cancelled scan does nothing. A missing intent or missing
     * SCAN_RESULT extra becomes an empty string and shows the invalid code message.
     */
    private fun onQrScanResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            val qrCode = data?.getStringExtra("SCAN_RESULT") ?: ""
            if (qrCode.isNotBlank()) {
                startQrLogin(qrCode)
            } else {
                Toast.makeText(
                    requireActivity(),
                    R.string.qrcode_login__msg_invalid_code,
                    Toast.LENGTH_SHORT
                ).show()
            }

        }
    }

    /**
     * Any running login is cancelled first, so at most one QrLoginManager is held. The fragment is
     * passed weakly, and permissionResultCallback drops the task reference when the login reports
     * back.
     */
    private fun startQrLogin(qrCode: String) {
        if (qrLoginTask != null) cancelQrLogin()

        qrLoginTask = QrLoginManager(WeakReference(this), qrCode, permissionResultCallback)
        qrLoginTask?.start()
    }

    private fun cancelQrLogin() {
        qrLoginTask?.also {
            it.cancel()
            qrLoginTask = null
        }
    }

    private val codeLoginClickListener = View.OnClickListener(this::openCodeLogin)

    /**
     * Opens code login as a web page, without checking the session.
     */
    private fun openCodeLogin(@Suppress("UNUSED_PARAMETER") v: View?) {
        val context = requireActivity()
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra("webPageType", Screen.CodeLogin)
        context.startActivity(intent)
    }

    /**
     * Clears permissionRequest on every outcome, so loadData and stopIfNotRequesting stop
     * consulting it. The scan starts only when every requested permission was granted.
     */
    class CameraPermissionCallback(fragment: HomeFragment) : PermissionChecker.PermissionCallback {
        private val fragment: HomeFragment

        init {
            this.fragment = fragment
        }

        override fun onCheckFinished(allGranted: Boolean, grantedPermissionSet: Set<String>, deniedPermissionSet: Set<String>) {
            fragment.permissionRequest = null

            if (allGranted) {
                fragment.startQrScan()
            }
        }
    }

    /**
     * Handed to QrLoginManager. It only clears the task reference, so a later cancel finds nothing
     * to cancel.
     */
    private val permissionResultCallback = object : MapCallback {
        override fun onResult(result: MutableMap<*, *>?) {
            qrLoginTask = null
        }
    }

    /**
     * Mirrors show: it stops both pagers, clears isLoaded so the next onResume reloads, and
     * cancels the QR login unless a permission check holds it.
     */
    override fun onPause() {
        super.onPause()
        _bd.vpMhfEventBanner.stopAutoScroll()
        _bd.vpMhfRecentCcBanner.stopAutoScroll()
        if (!isLoaded) return
        isLoaded = false
        stopIfNotRequesting()
    }

    /**
     * Loads once per resumed period. hide uses the same flag, so whichever of the two runs first
     * does the load.
     */
    override fun onResume() {
        super.onResume()
        if (isLoaded) return
        isLoaded = true
        loadData()
    }

    /**
     * Opens the course details page for a tapped recent course; positions outside the adapter's
     * current items are ignored.
     */
    private val recentCcClickListener: CcListAdapter.ItemClickListener = object : CcListAdapter.ItemClickListener {
        override fun onItemClick(position: Int) {
            if (position < 0 || position >= _recentCcListAdapter.getItems().size) return

            val ccInfo = _recentCcListAdapter.getItems()[position] as RecentCcInfo
            val baseUrl = WebUrls.getPageUrl(R.string.url_page__course_details)
            val params = HttpRequest.RequestParams()
            params.put("cc_guid", ccInfo.ccId)
            params.put("mb_os", "1")
            params.put("cc_name", ccInfo.getLocalizedName())

            val urlStr: String?

            try {
                // Building the query string may throw; the error is then printed and nothing
                // opens.
                urlStr = "${baseUrl.url}?${params.toQueryString()}"
            } catch (ex: Exception) {
                ex.printStackTrace()
                return
            }
            WebStack.clear()
            val context = requireActivity()
            val intent = Intent(context, VideoWebActivity::class.java)
            intent.putExtra("webPageType", AppConstants.Screen.EtcWeb)
            intent.putExtra("title", ccInfo.getIdWithName())
            intent.putExtra("isSuffixUrl", false)
            intent.putExtra("urlString", urlStr)
            context.startActivity(intent)
        }
    }

    private val udrClickListener = View.OnClickListener(this::onUdrClick)
    private fun onUdrClick(@Suppress("UNUSED_PARAMETER") v: View?) {
        // Only the Korean locale opens the UDR page; in any other locale the tap does nothing.
        if (!KakaoShareHelper.isKorean()) return
        WebStack.clear()
        val context = requireActivity()
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra("webPageType", Screen.EtcWeb)
        intent.putExtra("title", "UDR")
        intent.putExtra("isSuffixUrl", false)
        intent.putExtra("urlString", getString(R.string.url_page__udr_academy))
        context.startActivity(intent)
    }

    /**
     * Opens the tapped event's link in whatever app handles it. The range 0..<size excludes size
     * itself, so a list of 3 accepts positions 0, 1 and 2; any other position is logged and
     * ignored.
     */
    private val eventClickListener = ValueListener { position ->
        val eventList: List<*> = _eventListAdapter.getItems()

        val isValidPosition = position in 0..<eventList.size

        if (!isValidPosition) {
            SyLog.debug("item position invalid : clickPos($position), listSize(${eventList.size})")
            return@ValueListener
        }

        val eventInfo = (eventList[position] as EventBannerInfo)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(eventInfo.clickLinkUrl))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // activity is null once the fragment is detached, and then nothing starts.
        activity?.startActivity(intent)
    }

    /**
     * Returns true only when a QR login was held and has now been cancelled, so a caller can tell
     * whether the cancel did anything.
     */
    fun cancelQrLoginIfActive(): Boolean {
        val isRequested = qrLoginTask != null
        cancelQrLogin()
        return isRequested
    }


    /**
     * A permission check that reports true on pause keeps the QR login alive; otherwise the login
     * is cancelled.
     */
    private fun stopIfNotRequesting() {
        if (permissionRequest?.checkOnPause2() == true) return
        cancelQrLogin()
    }


    /**
     * position indexes the adapter's menuItems directly, and the selected item launches its own
     * screen.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val selectedMenuItem = _menuAdapter.menuItems[position] as MenuItem2
        val context = requireActivity()

        // 메뉴 항목 실행
        selectedMenuItem.launch(context)
    }
}
