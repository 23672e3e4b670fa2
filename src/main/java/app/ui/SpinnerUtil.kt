/*
 * Sets a spinner's drop-down vertical offset depending on a device feature check.
 */
package app.ui

import androidx.appcompat.widget.AppCompatSpinner
import app.core.DeviceFeatures
import kr.co.solrerio.android.solrerio.MyApplication

object SpinnerUtil {
        @JvmStatic
        fun setDropDownOffset(spinner: AppCompatSpinner, offsetYId: Int) {
            if (DeviceFeatures.instance.hasCoreSupport()) {
                spinner.dropDownVerticalOffset = 0
            } else {
                // The dimension resource is read in pixels and truncated to an int.
                val offsetY = MyApplication.getAppContext().resources.getDimension(offsetYId).toInt()
                spinner.dropDownVerticalOffset = offsetY
            }
        }
}
