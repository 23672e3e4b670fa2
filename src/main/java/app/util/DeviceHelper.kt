/*
 * Device queries for dialing, device naming, connectivity and camera presence. Each one reads
 * system services or Build fields per call and keeps no state. DeviceFeatures checks choose
 * between two platform APIs, results come back as a boolean or enum, and toasts from the given
 * string resources tell the user about failures.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import app.core.DeviceFeatures
import app.core.SyLog
import app.core.UiHelper

object DeviceHelper
{
    // Returns false without a toast when no dialer resolves or the number is blank. The resid
    // toast appears only when starting the activity throws.
    fun dialNumber(ctx: Context, phoneNum: String, resid: Int): Boolean
    {
        if (!hasDialer(ctx) || phoneNum.isBlank())
            return false

        try {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNum"))
            // NEW_TASK allows starting from a non-activity Context such as the application.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.startActivity(intent)
            return true
        }
        catch (e: Exception) {
            e.printStackTrace()

            UiHelper.showToast(ctx, ctx.resources.getString(resid)).show()
            return false
        }
    }

    // If the model already begins with the manufacturer, only the capitalized model is returned.
    // For example, "Acme" and "Acme X1" gives one "Acme X1", not "Acme Acme X1". The check is
    // case-sensitive.
    fun getDeviceName(): String
    {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            StringUtils.capitalize(model)
        } else {
            "${StringUtils.capitalize(manufacturer)} $model"
        }
    }

    fun getNetworkType(ctx: Context): NetworkType
    {
        var wifi = false
        var mobile = false
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (manager == null) {
            SyLog.warn("ConnectivityManager is null")
            return NetworkType.Offline
        }

        // The fallback path scans every network and ORs the connected flag per type, so one
        // connected Wi-Fi network is enough. The other path asks for a single network per type.
        if (DeviceFeatures.instance.hasFallbackSupport()) {
            manager.allNetworks.forEach { network ->
                manager.getNetworkInfo(network)?.let { networkInfo ->
                    if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                        wifi = wifi || networkInfo.isConnected
                    } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                        mobile = mobile || networkInfo.isConnected
                    }
                }
            }
        } else {
            wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected ?: false
            mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.isConnected ?: false
        }

        // Wi-Fi wins when both are connected. If neither is connected, the result is Offline.
        return when {
            wifi -> NetworkType.EnableWifi
            mobile -> NetworkType.OnlyMobile
            else -> NetworkType.Offline
        }
    }

    fun checkCameraAvailable(ctx: Context, failResid: Int): Boolean
    {
        var hasCamera = false
        val packageManager = ctx.packageManager
        val features = listOf(
            PackageManager.FEATURE_CAMERA_ANY,
            PackageManager.FEATURE_CAMERA,
            PackageManager.FEATURE_CAMERA_FRONT)

        // Any one of the three declared features is enough. Only when none is declared are the
        // cameras counted through an API chosen by hasDefaultSupport.
        if (features.any { packageManager.hasSystemFeature(it) })
            hasCamera = true
        else {
            if (!DeviceFeatures.instance.hasDefaultSupport()) {
                hasCamera = Camera.getNumberOfCameras() > 0

                SyLog.debug("camera count: ${Camera.getNumberOfCameras()}")
            }
            else {
                // Any exception while listing camera ids leaves hasCamera false, so the fail toast
                // is shown.
                try {
                    val cameraManager = ctx.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
                    if (cameraManager != null) {
                        val cameraIds = cameraManager.cameraIdList
                        hasCamera = cameraIds.size > 0
                    }
                }
                catch (e: Exception) {

                }
            }
        }

        // The toast comes with every false result, so callers need not show their own.
        if (!hasCamera)
            UiHelper.showResToast(ctx, failResid)
        return hasCamera
    }

    fun hasDialer(ctx: Context): Boolean
    {
        val intent = Intent(Intent.ACTION_CALL).apply {
            data = Uri.parse("tel:12341234")
        }

        // True when at least one activity resolves an ACTION_CALL intent for a tel: URI. Flags 0
        // applies no extra match filter.
        val list = ctx.packageManager.queryIntentActivities(intent, 0)
        return list.size > 0
    }


    enum class NetworkType {
        Offline,
        EnableWifi,
        OnlyMobile,
    }
}
