// Stand-in for zxing's embedded scanner CaptureActivity (the 2.x line of com.google.zxing.client.android
// is not served by any registry; zxing core is). The camera is the device: preview frames from
// android.hardware.Camera (or handed to decodeFrame) are decoded as QR codes by zxing core, and the
// first hit goes to handleDecode, which returns it as SCAN_RESULT / SCAN_RESULT_FORMAT.
package com.google.zxing.client.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

open class CaptureActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private lateinit var preview: SurfaceView
    private var surfaceHolder: SurfaceHolder? = null
    private var camera: Camera? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val root = FrameLayout(this)
        preview = SurfaceView(this)
        root.addView(preview, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        intent.getStringExtra("PROMPT_MESSAGE")?.let {
            val prompt = TextView(this)
            prompt.text = it
            prompt.setTextColor(Color.WHITE)
            root.addView(prompt, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        }
        setContentView(root)
        preview.holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        surfaceHolder?.let { openCamera(it) }
    }

    override fun onPause() {
        closeCamera()
        super.onPause()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        openCamera(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceHolder = null
        closeCamera()
    }

    /** The square the code is aimed into: 5/8 of the preview's shorter side, centred in it. */
    fun getCaptureFrameRect(): Rect? {
        val metrics = resources.displayMetrics
        val w = if (preview.width > 0) preview.width else metrics.widthPixels
        val h = if (preview.height > 0) preview.height else metrics.heightPixels
        if (w <= 0 || h <= 0) return null
        val side = minOf(w, h) * 5 / 8
        val left = (w - side) / 2
        val top = (h - side) / 2
        return Rect(left, top, left + side, top + side)
    }

    private fun openCamera(holder: SurfaceHolder) {
        if (camera != null) return
        camera = try {
            Camera.open()?.apply {
                setPreviewDisplay(holder)
                startPreview()
                setOneShotPreviewCallback(this@CaptureActivity)
            }
        } catch (e: Exception) {
            Log.w(TAG, "camera not available", e)
            null
        }
    }

    private fun closeCamera() {
        camera?.run { setOneShotPreviewCallback(null); stopPreview(); release() }
        camera = null
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        val size = camera?.parameters?.previewSize ?: return
        if (data == null || !decodeFrame(data, size.width, size.height)) {
            camera.setOneShotPreviewCallback(this)
        }
    }

    /** Decodes one NV21 preview frame; true when it held a QR code (then handed to handleDecode). */
    fun decodeFrame(data: ByteArray, width: Int, height: Int): Boolean {
        val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        val result = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            return false
        }
        val barcode = Bitmap.createBitmap(source.renderThumbnail(), source.thumbnailWidth,
            source.thumbnailHeight, Bitmap.Config.ARGB_8888)
        handleDecode(result, barcode, source.thumbnailWidth.toFloat() / width)
        return true
    }

    /** A scan: returned to the caller as the scanner intent's result. */
    open fun handleDecode(rawResult: Result, barcode: Bitmap?, scaleFactor: Float) {
        setResult(RESULT_OK, Intent("com.google.zxing.client.android.SCAN")
            .putExtra("SCAN_RESULT", rawResult.text)
            .putExtra("SCAN_RESULT_FORMAT", rawResult.barcodeFormat.toString()))
        finish()
    }

    private companion object {
        const val TAG = "CaptureActivity"
    }
}
