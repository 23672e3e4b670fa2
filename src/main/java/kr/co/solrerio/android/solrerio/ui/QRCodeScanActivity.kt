/*
 * Extends the ZXing capture screen with an animated overlay drawn over its capture frame. The
 * overlay is inflated in onCreate at zero size, then sized and placed in surfaceCreated from
 * getCaptureFrameRect. Its three frame animations start on window focus changes and stop in
 * onPause. Each resume closes the screen if the session is no longer logged in.
 */
package kr.co.solrerio.android.solrerio.ui

import android.annotation.SuppressLint
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.zxing.client.android.CaptureActivity
import helper.SessionHelper
import kr.co.solrerio.android.solrerio.R

class QRCodeScanActivity : CaptureActivity() {

    private lateinit var overlayContainer: ViewGroup
    private lateinit var topOverlayImage: ImageView
    private lateinit var centerOverlayImage: ImageView
    private lateinit var bottomOverlayImage: ImageView

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val composeView = findViewById<FrameLayout>(android.R.id.content)
        overlayContainer = layoutInflater.inflate(R.layout.qrlogin__vg_overlay, null) as ViewGroup
        // Zero size keeps the overlay invisible until surfaceCreated supplies the frame rect.
        overlayContainer.layoutParams = FrameLayout.LayoutParams(0, 0)
        composeView.addView(overlayContainer)

        topOverlayImage = overlayContainer.findViewById(R.id.qrlogin__iv_capture_top)
        centerOverlayImage = overlayContainer.findViewById(R.id.qrlogin__iv_capture_center)
        bottomOverlayImage = overlayContainer.findViewById(R.id.qrlogin__iv_capture_bottom)
    }

    /**
     * The top and bottom images animate their backgrounds and the center one animates its
     * drawable; each cast fails unless the layout provides an AnimationDrawable there.
     */
    override fun onPause() {
        super.onPause()

        (topOverlayImage.background as AnimationDrawable).stop()
        (centerOverlayImage.drawable as AnimationDrawable).stop()
        (bottomOverlayImage.background as AnimationDrawable).stop()
    }

    override fun onResume() {
        super.onResume()

        if (!SessionHelper.isLoggedIn()) {
            finish()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        (topOverlayImage.background as AnimationDrawable).start()
        (centerOverlayImage.drawable as AnimationDrawable).start()
        (bottomOverlayImage.background as AnimationDrawable).start()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        super.surfaceCreated(holder)

        // Place the overlay exactly over the capture frame
        getCaptureFrameRect()?.let { rect ->
            (overlayContainer.layoutParams as FrameLayout.LayoutParams).apply {
                topMargin = rect.top
                leftMargin = rect.left
                width = rect.width()
                height = rect.height()
            }.also {
                // Reassigning the params makes the container lay out again.
                overlayContainer.layoutParams = it
            }
        }
    }
}
