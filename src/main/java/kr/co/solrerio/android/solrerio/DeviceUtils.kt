package kr.co.solrerio.android.solrerio

import app.common.FileStore
import java.io.File

object DeviceUtils {
    /**
     * A test device is a non-release build with FileStore's test import folder present. Read again
     * on update().
     */
    var isTestDevice = false
        private set

    fun update() {
        isTestDevice = !AppConfig.isRelease() &&
            File(FileStore.testImportDirPath).isDirectory
    }
}
