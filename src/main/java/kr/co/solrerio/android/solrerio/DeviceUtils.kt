package kr.co.solrerio.android.solrerio

import android.os.Environment
import java.io.File

object DeviceUtils {
    /**
     * A test device is a non-release build with the test import folder
     * (AAA_Test/import on external storage, see FileStore) present. Read again on update().
     */
    var isTestDevice = false
        private set

    fun update() {
        isTestDevice = !AppConfig.isRelease() &&
            File(Environment.getExternalStorageDirectory(), "AAA_Test" + File.separator + "import").isDirectory
    }
}
