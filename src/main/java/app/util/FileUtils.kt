package app.util

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.FileFilter
import java.util.Locale

object FileUtils {
    /** "a/b/clip.MP4?x=1" gives "MP4"; no extension gives "". */
    fun getFileExtension(name: String?): String {
        val fileName = baseName(name)
        val dot = fileName.lastIndexOf('.')
        return if (dot < 0) "" else fileName.substring(dot + 1)
    }

    fun getFileNameWithoutExtension(name: String?): String {
        val fileName = baseName(name)
        val dot = fileName.lastIndexOf('.')
        return if (dot <= 0) fileName else fileName.substring(0, dot)
    }

    private fun baseName(name: String?): String =
        (name ?: "").substringBefore('?').substringBefore('#').substringAfterLast('/')

    /** Deletes a file or a directory with everything under it; true when nothing is left. */
    fun deleteTree(path: String?): Boolean {
        if (path.isNullOrBlank()) return false
        val file = File(path)
        return !file.exists() || file.deleteRecursively()
    }

    /** Copies the files of srcDirPath accepted by filter into the app's database folder. */
    fun copyFilesToDatabase(ctx: Context, srcDirPath: String, filter: FileFilter, log: StringBuilder) {
        val files = File(srcDirPath).listFiles(filter)
        if (files == null) {
            log.append("no folder: ").append(srcDirPath).append('\n')
            return
        }
        for (file in files) {
            val target = ctx.getDatabasePath(file.name)
            try {
                file.copyTo(target, true)
                log.append("copied: ").append(file.name).append(" -> ").append(target.path).append('\n')
            } catch (e: Exception) {
                log.append("fail: ").append(file.name).append(" (").append(e.message).append(")\n")
            }
        }
    }

    /** The app's folder on external storage (where FileStore's apk goes), else its files folder. */
    fun getDirectoryPath(ctx: Context): String = getFilesDirectory(ctx, true).absolutePath

    fun getCacheDirectory(ctx: Context, preferExternal: Boolean): File =
        (if (preferExternal && isExternalStorageWritable()) ctx.externalCacheDir else null) ?: ctx.cacheDir

    fun getFilesDirectory(ctx: Context, preferExternal: Boolean): File =
        (if (preferExternal && isExternalStorageWritable()) ctx.getExternalFilesDir(null) else null) ?: ctx.filesDir

    fun isExternalStorageWritable(): Boolean =
        Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

    /** 512 gives "512 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB". */
    fun formatFileSize(size: Long): String {
        if (size < 1024) return "$size B"
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < 3) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, arrayOf("B", "KB", "MB", "GB")[unit])
    }

    /** One line per entry under dir, with sizes, for debug logs. */
    fun describeDirectory(dir: String?): String {
        if (dir.isNullOrBlank()) return "(no directory)"
        val root = File(dir)
        if (!root.isDirectory) return "$dir: not a directory"
        val sb = StringBuilder(dir).append('\n')
        root.walkTopDown().drop(1).forEach {
            sb.append(if (it.isDirectory) "[d] " else "[f] ").append(it.path.removePrefix(dir))
            if (it.isFile) sb.append(" (").append(formatFileSize(it.length())).append(')')
            sb.append('\n')
        }
        return sb.toString()
    }
}
