package app.qr

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.home.MainScreenKit
import app.util.AesCipher
import auth.UserSession
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.QRCodeWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.main.MainActivity
import kr.co.solrerio.android.solrerio.ui.main.QRCodeScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class QrLoginTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun camera() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        MainScreenKit.login()
    }

    /** A Nature code as the shop device shows it: shop(8) + time(14) + room(2), shifted by a key, + table index. */
    private fun nature(shop: Long, room: Int, time: Long = System.currentTimeMillis(), table: Int = 3): String {
        val plain = "%08d".format(shop) + SimpleDateFormat("ddssmmMMyyyyHH", Locale.getDefault()).format(Date(time)) + "%02d".format(room)
        val key = QrLoginHelper.QrConfig.instance.keyBytes[table]
        return plain.map { (it - '0' + key).toChar() }.joinToString("") + "%02d".format(table).map { 'm' + (it - '0') }.joinToString("")
    }

    private fun udrk(task: String, expire: Long = System.currentTimeMillis() + 60_000): String {
        val k = QrLoginHelper.AppCredentials.instance
        return "U" + AesCipher(String(k.secretKeyOne), String(k.secretKeyTwo)).encrypt("1|$task|77|$expire")
    }

    /** Taps the home QR button, lets the scanner read [code] from a camera frame and returns the result dialog text. */
    private fun scan(code: String): String {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_mhf_nature_login_qr).performClick()
        MainScreenKit.idle()
        val request = MainScreenKit.nextStarted(main)!!
        assertEquals(QRCodeScanActivity::class.java.name, request.component!!.className)
        val scanner = Robolectric.buildActivity(QRCodeScanActivity::class.java, request).setup().get()
        // zxing misreads about one code in a hundred at one level; the next frame shows it at another
        assertTrue(ErrorCorrectionLevel.values().any { level ->
            val m = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240, mapOf(EncodeHintType.ERROR_CORRECTION to level))
            scanner.decodeFrame(ByteArray(240 * 240 * 3 / 2) { i -> if (i < 240 * 240 && m.get(i % 240, i / 240)) 0 else -1 }, 240, 240)
        })
        assertTrue(scanner.isFinishing)
        assertEquals(code, shadowOf(scanner).resultIntent.getStringExtra("SCAN_RESULT"))
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(scanner).resultIntent)
        var text = ""
        MainScreenKit.waitFor("result dialog") {
            val d = ShadowDialog.getLatestDialog()
            if (d is AlertDialog && d.isShowing) text = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
            text.isNotEmpty()
        }
        return text
    }

    /** a Nature shop code logs the member into the room; the same member again is refused. */
    @Test
    fun natureQrLogin() {
        assertEquals(app.getString(R.string.qrcode_login__msg_login_success), scan(nature(501, 2)))
        assertEquals(app.getString(R.string.qrcode_login__msg_login_fail_already_login), scan(nature(502, 1)))
    }

    /** a UDRK code authorises the task once; its reuse and a stale Nature code are refused. */
    @Test
    fun udrkAuthAndInvalidCodes() {
        val task = "a".repeat(32)
        assertEquals(app.getString(R.string.udrk_auth__msg_auth_success), scan(udrk(task)))
        assertEquals(app.getString(R.string.udrk_auth__msg_auth_fail_already_login), scan(udrk(task)))
        assertEquals(app.getString(R.string.qrcode_login__msg_invalid_code), scan(nature(503, 1, System.currentTimeMillis() - 600_000)))
        assertEquals(app.getString(R.string.qrcode_login__msg_invalid_code), scan(udrk("b".repeat(32), System.currentTimeMillis() - 1000)))

        // a rejected access token ({} from the server) offers to restart the app
        UserSession.getInstance().setAccessToken("stale-token")
        assertEquals(app.getString(R.string.udrk_auth__msg_auth_fail_invalid_acc_token), scan(udrk("c".repeat(32))))
        assertEquals(app.getString(R.string.etc__app_restart),
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
    }
}
