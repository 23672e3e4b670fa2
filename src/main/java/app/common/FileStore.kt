/*
 * Keeps the app's file-system layout as process-wide path strings and manages the folders behind
 * them. initPaths fills the cache, external and internal base paths from a Context, and
 * setLoginUser adds the per-user folder under filesDir. setupUserPaths then wipes and recreates
 * the working folders and prunes stale per-user databases, so the three calls are expected in that
 * order. Every path field starts empty, and buildProfileImagePath checks for a blank folder path.
 * Other helpers hash files, build the update APK path and Uri, and copy test databases into the
 * app's database folder.
 */
package app.common

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import app.chat.message.DbManager
import app.core.DeviceFeatures
import app.core.Logger2
import app.core.SyLog
import app.util.FileUtils
import auth.UserSession
import kr.co.solrerio.android.solrerio.MyApplication
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object FileStore {
    /* -----------------------------------------------
        사용자 개인 파일 구조
        /files/<user id>/friends_profile

        /cache/tempUpload
        /cache/friends_profile
        /cache/video
        /cache/event_banner

        databases/<user id>_okdb.sqlite
        ----------------------------------------------- */
    private var filesDirPath = ""
    /**
     * Set by initPaths together with the other base paths; the folder paths derived from them stay
     * empty until it runs, and clearLoginUser resets only the two user paths.
     */
    private var cacheDirPath = ""

    private var externalDirPath = ""
    private var internalFilesPath = ""

    private var friendsProfileDirPath = ""      // 사용자 프로필 이미지 파일
    private var tempUploadPath = ""

    private var videoPath = ""                  // 일반 비디오
    private var swingVideoPath = ""             // 스윙 비디오
    private var eventBannerPath = ""            // 이벤트 배너 이미지
    private var swingVideoLocalPath = ""        // 스윙비디오 파일
    private var dbFilePath = ""

    private var userFilesPath = ""      // 로그인한 사용자 데이터 파일영역

    // 사용자 프로필 이미지 파일 - 각 사용자별 폴더에 저장
    private var userFriendsProfilePath = ""     // 로그인한 사용자 친구 프로필 폴더

    // NOTE: Environment.DIRECTORY_MOVIES = Movies
    val videoDirRelative = Environment.DIRECTORY_MOVIES + File.separator + "SolreRioSwingVideo" + File.separator // "Movies/SolreRioSwingVideo/"
    /**
     * Absolute-style form of videoDirRelative with a leading separator,
     * "/Movies/SolreRioSwingVideo/".
     */
    val videoDirPrefix = File.separator + videoDirRelative // "/"+#videoDirRelative

    fun getUserFriendsProfilePath():String { return userFriendsProfilePath }
    fun getVideoPath(): String = videoPath
    fun getSwingVideoPath(): String = swingVideoPath
    fun getEventBannerPath(): String  = eventBannerPath
    fun getTempUploadPath():String = tempUploadPath

    fun getFriendsProfileDirPath(): String = friendsProfileDirPath

    /**
     * Builds <filesDir>/<userAccountId> without creating it; deleteOldDatabases uses the same form
     * to find the folder of a stale user.
     */
    fun getUserDirPath(userAccountId: String): String {
        return MyApplication.getAppContext().filesDir.absolutePath + File.separator + userAccountId
    }

    // 공용 Movies 폴더 아래 스윙 비디오 폴더 경로 (없으면 생성)
    fun getPublicSwingVideoDirPath(): String {
        val dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).absolutePath +
                File.separator + "SolreRioSwingVideo"
        // A failing mkdirs is only printed, and the path is returned whether or not the folder now
        // exists.
        try {
            val dir = File(dirPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return dirPath
    }

    /**
     * With the user paths blank, buildProfileImagePath with myFriendImage true warns and returns
     * an empty path until setLoginUser runs again.
     */
    fun clearLoginUser() {
        userFilesPath = ""
        userFriendsProfilePath = ""
    }

    class DbFileFilter : FileFilter {
        override fun accept(file: File?): Boolean {
            if (file != null && file.isFile) {
                val fileName = file.name
                // The suffix "_okdb.sqlite" is itself 12 characters, so a length over 12 requires
                // at least one character before it; a file named exactly "_okdb.sqlite" is
                // rejected.
                if (fileName.length > 12) {
                    if (fileName.endsWith("_okdb.sqlite")) {
                        return true
                    }
                }
            }
            return false
        }
    }

    /**
     * Only records the paths; the friend profile folder is created later by setupUserPaths.
     */
    fun setLoginUser(loginUserId: String) {
        userFilesPath = getUserDirPath(loginUserId)
        userFriendsProfilePath = userFilesPath + File.separator + "friends_profile"
    }

    /**
     * Returns (extension accepted, path), and the path is empty when the extension isn't jpg or
     * png or the chosen folder is still blank. Example: accountId 42, a URL ending in .png and
     * myFriendImage true give <filesDir>/<user>/friends_profile/42.png; with false the shared
     * friends_profile folder set by initPaths is used.
     */
    fun buildProfileImagePath(
        accountId: Long,
        profileUrl: String,
        myFriendImage: Boolean
    ): Pair<Boolean, String> {
        val ext = FileUtils.getFileExtension(profileUrl)
        val validFormat = listOf<String>("jpg", "png").contains(ext)    // 프로필 파일 확장자 검사
        var filePath = ""
        if (validFormat) {
            val profileDirPath = if (myFriendImage) userFriendsProfilePath else friendsProfileDirPath
            if (profileDirPath.isBlank()) {
                SyLog.warn("not yet setup user profile path")
            } else {
                filePath = profileDirPath + File.separator + accountId + "." + ext
            }
        }
        return Pair(validFormat, filePath)
    }

    /** The test folder on external storage whose presence also marks a test device (DeviceUtils). */
    val testImportDirPath: String
        get() = Environment.getExternalStorageDirectory().path +  File.separator + "AAA_Test" + File.separator + "import"

    // 테스트 폴더의 DB 파일들을 앱 데이터베이스로 복사
    fun importDatabasesFromTestFolder() {
        val ctx = MyApplication.getAppContext()
        val filePath = testImportDirPath
        val dbFileFilter = DbFileFilter()
        val strBuf = StringBuilder()
        // Copies each file accepted by DbFileFilter from the test import folder into the app's
        // databases and logs the report FileUtils writes into strBuf.
        FileUtils.copyFilesToDatabase(ctx, filePath, dbFileFilter, strBuf)
        Logger2.verbose(strBuf.toString())
    }

    /**
     * Returns the lowercase hex digest of the file's content, or an empty string when the path is
     * blank, missing or a directory, the algorithm is blank or unknown, or reading throws.
     */
    fun computeFileHash(filePath: String, algorithm: String = "SHA1"): String {
        if (filePath.isBlank()) {
            SyLog.error("file path is empty")
            return ""
        }

        val file = File(filePath)
        if (!file.exists()) {
            SyLog.error("file is not existed")
            return ""
        }
        if (file.isDirectory) {
            SyLog.error("only support file, not directory.")
            return ""
        }

        if (algorithm.isBlank()) {
            SyLog.error("algorithm is empty")
            return ""
        }
        val digest: MessageDigest
        try {
            digest = MessageDigest.getInstance(algorithm)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            SyLog.error("$algorithm algorithm is not support")
            return ""
        }

        var ret = ""
        // Streams the file through an 8 KiB buffer so large files are never loaded whole; read
        // returns -1 at end of file, which ends the loop.
        val cursor = ByteArray(1024*8)
        try {
            val fis = FileInputStream(file)
            fis.use {
                while (true) {
                    val read = fis.read(cursor, 0, cursor.size)
                    if (read <= 0) break
                    digest.update(cursor, 0, read)
                }
                val md5Bytes = digest.digest()
                // Signum 1 makes the digest a non-negative number, so toString(16) has no minus
                // sign but drops leading zero bytes.
                val bigInt = BigInteger(1, md5Bytes)
                val hashText = bigInt.toString(16)
                // Right-aligns to two characters per digest byte and turns the padding into zeros. A SHA-1
                // digest starting with byte 0x00 gives 38 hex digits, restored to 40.
                ret = String.format("%${md5Bytes.size * 2}s", hashText).replace(' ', '0')
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    // ---------------------------------------------------------------------------------------------
    // 사용자 경로 설정, 임시 폴더 초기화
    fun setupUserPaths(userAccountId: String) {
        // Every path read here comes from initPaths and setLoginUser, so both must have run first.
        dbFilePath = DbManager.getDbPath(DbManager.getDbFileName(userAccountId))

        // 기존 임시 파일 폴더 삭제
        val existedPaths = arrayOf(tempUploadPath, friendsProfileDirPath, videoPath, swingVideoLocalPath)
        // Deleting tempUpload, friends_profile, video and the local swing_video folder clears the
        // previous session's files; the first three are recreated below, the local swing_video
        // folder is not.
        existedPaths.forEach {
            val file = File(it)
            if (file.exists()) {
                FileUtils.deleteTree(it)
            }
        }

        // The user friend profile, swing_video and event_banner folders are only created if
        // missing, so their content survives repeated setups.
        val fullPaths = arrayOf(userFriendsProfilePath, tempUploadPath, friendsProfileDirPath, videoPath, swingVideoPath, eventBannerPath)
        fullPaths.forEach {
            val file = File(it)
            if (!file.exists()) {
                file.mkdirs()
            }
        }

        deleteOldDatabases()
    }

    /**
     * Removes each _okdb.sqlite database left unmodified for 90 days together with that user's
     * files folder, skipping the logged-in user's database.
     */
    fun deleteOldDatabases() {
        var currentLoginDbFileName = "" // 현재 로그인 사용자 DB 파일명 (삭제 제외)
        if ((UserSession.getInstance().isUserDataValid())) {
            currentLoginDbFileName = DbManager.getDbFileName(UserSession.getInstance().getUserId())
        }
        val ctx = MyApplication.getAppContext()
        val dbList = ctx.databaseList() ?: return
        for (dbFileName in dbList) {
            if (dbFileName.endsWith("_okdb.sqlite")) {
                if (currentLoginDbFileName.isNotBlank() && dbFileName.startsWith(currentLoginDbFileName))
                    continue
                val dbFile = ctx.getDatabasePath(dbFileName)
                if (dbFile.exists()) {
                    val lastModifiedMsec = dbFile.lastModified()
                    val elapsedDayMsec = System.currentTimeMillis() - lastModifiedMsec
                    // 7776000000 ms = 90 × 86,400,000 ms, that is 90 days since last modification.
                    if (elapsedDayMsec >= 7776000000L) {
                        // if hasn't used over 3 months, delete
                        val userId = dbFile.name.let {
                            if (it.contains("_"))
                                return@let it.substring(0, it.lastIndexOf('_'))
                            return@let ""
                        }
                        // userId is the name before the last underscore, so "123_okdb.sqlite"
                        // gives "123"; a name without an underscore gives blank and nothing is
                        // deleted.
                        if (userId.isNotBlank()) {
                            // 사용자 파일 폴더 지우고, db 지우기
                            FileUtils.deleteTree(getUserDirPath(userId))
                            ctx.deleteDatabase(dbFileName)
                        }
                    }
                }
            }
        }
    }

    fun getApkFilePath(ctx: Context): String {
        return FileUtils.getDirectoryPath(ctx) + File.separator + "solrerio.apk"
    }
    fun getApkUri(ctx: Context) : Uri {
        var apkUri : Uri
        if (DeviceFeatures.instance.isAndroid7OrLater()) {
            val apkFile = File(ctx.getExternalFilesDir(null), "solrerio.apk")
            apkUri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", apkFile)
        } else {
            val apkPath = getApkFilePath(ctx)
            val apkFile = File(apkPath)
            apkUri = Uri.fromFile(apkFile)
        }
        return apkUri
    }

    /**
     * filesDirPath holds the FileUtils cache directory, so tempUpload, friends_profile, video and
     * event_banner live under it, while swing_video sits under the FileUtils files directory.
     */
    fun initPaths(ctx: Context) {
        filesDirPath = FileUtils.getCacheDirectory(ctx, true).absolutePath
        cacheDirPath = ctx.cacheDir.absolutePath
        externalDirPath = FileUtils.getFilesDirectory(ctx, true).absolutePath
        internalFilesPath = ctx.filesDir.absolutePath

        tempUploadPath = filesDirPath + File.separator + "tempUpload"
        friendsProfileDirPath = filesDirPath + File.separator + "friends_profile"
        videoPath = filesDirPath + File.separator + "video"
        swingVideoPath = externalDirPath + File.separator + "swing_video"
        eventBannerPath = filesDirPath + File.separator + "event_banner"
        swingVideoLocalPath = FileUtils.getDirectoryPath(ctx) + File.separator + "swing_video"
    }


}
