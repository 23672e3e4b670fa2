/*
 * Shows the zxing capture screen with views stacked on the window's content root: an optional
 * black placeholder layer, an inflated overlay group and a close button, added in that order so
 * later views draw above earlier ones. The overlay starts at zero size and is pinned to the
 * capture frame rectangle once the preview surface exists. Its three image views hold frame
 * animations that onPause stops and focus changes start. Creation and configuration events go to
 * the application's pre-hooks before the superclass handles them.
 */
package kr.co.solrerio.android.solrerio.ui.main

import android.content.res.Configuration
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.google.zxing.client.android.CaptureActivity

import app.base2.UiStyleActivity
import app.core.BaseApplication
import app.core.ColorResolver
import app.core.DeviceFeatures

import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.R

/**
 * Sizes in dp; each is multiplied by display density, so at density 3.0 the 210 dp padding becomes
 * 630 px.
 */
private const val DIM_30D = 30
private const val DIM_80D = 80
private const val DIM_210D = 210

/**
 * QR code scan screen with an animated overlay aligned to the capture frame.
 */
class QRCodeScanActivity : CaptureActivity() {
    /**
     * Null when the application is not a BaseApplication, and then both forwarding methods do
     * nothing.
     */
    val appHook: BaseApplication?
        get() = application as? BaseApplication

    fun notifyConfigurationChanged(newConfig: Configuration) {
        appHook?.handlePreConfigChanged(
            this,
            newConfig,
        )
    }

    /**
     * On Android 10 and later it returns without calling the hook; below that, handlePreCreated
     * runs before the superclass onCreate.
     */
    fun dispatchCreate(savedInstanceState: Bundle?) {
        if (DeviceFeatures.instance.isAndroid10OrLater()) {
            return
        }
        appHook?.handlePreCreated(
            this,
            savedInstanceState,
        )
    }

    /**
     * The hook sees the new configuration before the superclass applies it.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        notifyConfigurationChanged(newConfig)
        super.onConfigurationChanged(newConfig)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // dispatch pre-create
        dispatchCreate(savedInstanceState)
        super.onCreate(savedInstanceState)

        val contentRoot: FrameLayout = findViewById(android.R.id.content)
        with(AppConfig) {
            // The placeholder layer is added only when the camera is enabled and dummy data is on;
            // it fills the content root in black and holds a center-cropped image inset 210 dp
            // left, 30 dp top and 80 dp bottom.
            if (isCameraEnabled() && useDummyData) {
                FrameLayout(this@QRCodeScanActivity).apply {
                    setBackgroundColor(ColorResolver.getColor3(this@QRCodeScanActivity, R.color.def_black))
                    ImageView(this@QRCodeScanActivity).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setPadding((this@QRCodeScanActivity.resources.displayMetrics.density * DIM_210D).toInt(), 0, 0, 0)

                        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                            topMargin = (this@QRCodeScanActivity.resources.displayMetrics.density * DIM_30D).toInt()
                            bottomMargin = (this@QRCodeScanActivity.resources.displayMetrics.density * DIM_80D).toInt()
                        }
                        addView(this, lp)
                    }
                }.also { ivCache ->
                    val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    contentRoot.addView(ivCache, lp)
                }
            }
        }

        // overlay 가 ivCache 의 위에 위치
        val lp: FrameLayout.LayoutParams
        // Inflated with no parent, then given 0 by 0 layout params, so it stays invisible until
        // surfaceCreated sizes it to the capture frame.
        layoutInflater.inflate(R.layout.qrlogin__vg_overlay, null).also { vgOvr ->
            _vgOverlay = vgOvr as ViewGroup
            lp = FrameLayout.LayoutParams(0, 0)
            _vgOverlay.layoutParams = lp
            contentRoot.addView(_vgOverlay)
        }

        // 오버레이 그룹 내 자식 대상 참조 확보
        _ivOverlayTop = _vgOverlay.findViewById(R.id.qrlogin__iv_capture_top)
        _ivOverlayCenter = _vgOverlay.findViewById(R.id.qrlogin__iv_capture_center)
        _ivOverlayBottom = _vgOverlay.findViewById(R.id.qrlogin__iv_capture_bottom)

        // The close button is a square as wide as the action bar, placed at the frame layout's
        // default top-start position and added last, so it draws above the overlay; tapping it
        // finishes the activity.
        AppCompatImageView(this).apply {
            val edge: Int = UiStyleActivity.getActionBarSize()
            setImageResource(R.drawable.common__close)
            layoutParams = FrameLayout.LayoutParams(edge, edge)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentRoot.addView(this)
            setOnClickListener {
                finish()
            }
        }
    }

    /**
     * The casts require the top and bottom views' backgrounds and the center view's drawable to be
     * AnimationDrawable, otherwise they throw ClassCastException.
     */
    override fun onPause() {
        super.onPause()

        (_ivOverlayTop.background as AnimationDrawable).stop()
        (_ivOverlayCenter.drawable as AnimationDrawable).stop()
        (_ivOverlayBottom.background as AnimationDrawable).stop()
    }

    /**
     * Starts all three animations on every focus change, whether focus is gained or lost.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        (_ivOverlayTop.background as AnimationDrawable).start()
        (_ivOverlayCenter.drawable as AnimationDrawable).start()
        (_ivOverlayBottom.background as AnimationDrawable).start()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        super.surfaceCreated(holder)
        // With a null rect the overlay keeps its zero size; otherwise a rect of left 40, top 200,
        // right 680, bottom 840 gives top margin 200, left margin 40 and a 640 by 640 overlay.
        getCaptureFrameRect()?.apply {
            // 촬영 영역 사각형을 모니터링하여 오버레이 뷰들(불그림자)의 컬쳐 표시 위치를 갱신
            val lp = _vgOverlay.layoutParams as FrameLayout.LayoutParams
            lp.topMargin = top
            lp.leftMargin = left
            lp.width = width()
            lp.height = height()
            _vgOverlay.layoutParams = lp
        }
    }

    /**
     * Assigned in onCreate; reading them before that throws UninitializedPropertyAccessException.
     */
    private lateinit var _vgOverlay: ViewGroup
    private lateinit var _ivOverlayTop: ImageView
    private lateinit var _ivOverlayCenter: ImageView
    private lateinit var _ivOverlayBottom: ImageView
}
