/*
 * SyLog is a process-wide logger that filters messages by a per-tag minimum priority, sends the
 * survivors to logcat through the Android Log function it is given, and can mirror them to a
 * size-limited text file through java.util.logging. init must run first. It sets the enabled flag
 * and the default tag, and registers that tag's level; apps that are not debuggable get INFO and
 * no caller names. Tags never passed to setTagLevel are dropped. File output needs both a
 * successful enableFileLogging call and the tag's file flag set through setTagLevel.
 */
package app.core

import android.content.Context
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.os.Binder
import android.os.Environment
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

object SyLog {
    private var initialized = false
    private var enabled = false
    private var showCallerInfo = false

    private var tempTag: String? = null
    private var tempLogFunction: ((String, String) -> Int)? = null


    private var logFilePath: String? = null
    private var fileLogger: Logger? = null
    private var fileHandler: FileHandler? = null
    /**
     * Byte limit passed to FileHandler; with a file count of 1, reaching it makes the handler
     * start the single file over.
     */
    private const val MAX_FILE_SIZE = (1024 * 1024).toInt()
    /**
     * The pattern ends in ": ", so each file line reads as the timestamp followed directly by the
     * message.
     */
    private val dateFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS: ", Locale.US)
    private var rotatedLogPath = ""

    private var defaultTag = "SyLog"
    /**
     * Maps each tag to a pair of its minimum priority and whether its messages also go to the
     * file.
     */
    private val tagLevels = HashMap<String, Pair<Int, Boolean>>()
    /**
     * Texts of this length or longer are split into chunks by print.
     */
    private const val MAX_LINE = 3600
    /**
     * Room kept in each chunk for its "[i/n]" prefix; seven characters fit up to "[99/99]".
     */
    private const val MAX_PREFIX = 7

    private const val SYLOG_TAG = "SyLog"

    object LogLevel {
        const val VERBOSE = Log.VERBOSE
        const val DEBUG = Log.DEBUG
        const val INFO = Log.INFO
        const val WARN = Log.WARN
        const val ERROR = Log.ERROR
        const val ASSERT = Log.ASSERT
    }

    /**
     * Builds each file line from the current time and the record's message only; the level and
     * logger name are not written, and the message already ends in the newline added by
     * writeToJavaLogger.
     */
    class LogFormatter : Formatter() {
        override fun format(record: LogRecord?): String {
            if (record == null) {
                return ""
            }
            return StringBuilder(80).apply {
                append(getDateFormat().format(Date()))
                append(record.message)
            }.toString()
        }
    }

    fun getDateFormat() = run { dateFormat }

    /**
     * Picks the frame at the given index of the current thread's stack trace and returns it as
     * "[SimpleClass:method]". For example, frame app.ui.Main.onCreate gives "[Main:onCreate]". It
     * returns "" when the trace has no frame at that index.
     */
    private fun callerTag(index: Int): String {
        val callerTag = Thread.currentThread().stackTrace ?: return ""
            if (callerTag!=null && callerTag.isNotEmpty() && callerTag.size>=index+1 ) {
                val st = callerTag[index]
                val cn = st.className
                return "[${cn.split(".").lastOrNull() ?: ""}:${st.methodName}]"
            }

        return ""
    }

    /**
     * Looks for the app's external files folder in three steps: getExternalFilesDir, then the path
     * built under getExternalStorageDirectory, then a fixed list of mount points. It returns that
     * folder plus "log", or "" if none exists. Exceptions are printed and the next step is tried.
     */
    private fun getLogFolder(context: Context): String {
        var basePath = ""
        val sep = File.separator
        try {
            val filesDir = context.getExternalFilesDir(null)?.absolutePath ?: ""
            // There is no workingDir
            if (filesDir.isBlank() || !File(filesDir).exists()) {
                val path = context.packageName.run {
                    Environment.getExternalStorageDirectory().absolutePath +
                            sep + "Android" +
                            sep + "data" +
                            sep + this +
                            sep + "files"
                }
                basePath = path
                // The built path is kept only if it already exists; otherwise it is cleared so
                // that the fixed list is tried.
                if (File(path).exists() == false) {
                    basePath = ""
                }
            }
            else {
                basePath = filesDir
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        // Trying to find folder by hands.
        if (basePath.isNullOrBlank() || !File(basePath).exists()) {
            val dirs = arrayOf(
                "/mnt/sdcard",
                "/sdcard",
                "/storage/sdcard",
                "/storage/emulated/0",
                "/storage/emulated/legacy"
            )
            // The first mount point whose Android/data/<package>/files folder exists wins.
            for (d in dirs)
                try {
                    val path = d + sep + "Android" + sep + "data" + sep + context.packageName +
                            sep + "files"
                    if (File(path).exists()) {
                        basePath = path
                        break
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
        }
        // An empty result means no folder was found; enableFileLogging treats it as a failure.
        return if(basePath.isNotBlank()) "$basePath${sep}log" else basePath
    }

    /**
     * Counts '\n' and '\r' characters backwards from the end and cuts them off, so "ab\r\n" gives
     * a count of 2 and returns "ab". Blank input is returned unchanged.
     */
    private fun trimTrailingNewLines(org: String): String {
        if (org.isNullOrBlank()) {
            return org
        }
        var count = 0
        var idx = org.length-1
        while (org[idx]=='\n' || org[idx]=='\r') {
            count++
            if ((idx-1)<0) break
            idx--
        }
        return if(count>=org.length) {
            ""
        }
        else org.substring(0, org.length-count)
    }

    /**
     * Does nothing until enableFileLogging has set fileLogger. It maps the logcat priority to a
     * java.util.logging Level and a letter, then logs a line such as "D/tag(1234): text".
     * Binder.getCallingPid gives the process's own pid when it is not serving a binder call.
     */
    private fun writeToJavaLogger(priority: Int, tag: String, msg: String) {
        if(isFileLoggingEnabled().not())
            return
        val lvl: Level
        var priorityStr = ""
        when(priority) {
            Log.DEBUG -> {
                lvl = Level.CONFIG
                priorityStr = "D"
            }
            Log.VERBOSE -> {
                lvl = Level.FINE
                priorityStr = "V"
            }
            Log.INFO -> {
                lvl = Level.INFO
                priorityStr = "I"
            }
            Log.WARN -> {
                lvl = Level.WARNING
                priorityStr = "W"
            }
            Log.ERROR -> {
                lvl = Level.SEVERE
                priorityStr = "E"
            }
            // ASSERT is written with the same SEVERE level and letter "E" as ERROR.
            Log.ASSERT -> {
                lvl = Level.SEVERE
                priorityStr = "E"
            }
            else -> {
                lvl = Level.INFO
                priorityStr = priority.toString()
            }
        }
        // Trailing newlines are stripped because the format string appends exactly one.
        val trimmedMsg = trimTrailingNewLines(msg)
        fileLogger?.log(lvl, String.format(Locale.US, "%s/%s(%d): %s\n", priorityStr, tag, Binder.getCallingPid(), trimmedMsg))
    }

    /**
     * Runs once. A second call only logs the current settings, and its arguments are ignored.
     */
    private fun initInternal(enable: Boolean, context: Context?, defaultTagName: String?,
                             defaultTagLogLevel:Int, showCallerName: Boolean) {
        if(initialized) {
            Log.i(SYLOG_TAG, "SyLog is already is initialized")
            Log.i(SYLOG_TAG, dumpSettings())
            return
        }
        initialized = true
        enabled = enable
        if(defaultTagName.isNullOrBlank()==false) {
            defaultTag = defaultTagName
        }
        // A null context counts as not debuggable.
        if(context?.applicationInfo?.let { (it.flags and FLAG_DEBUGGABLE) != 0 } == true) {
            showCallerInfo = showCallerName
        }
        else {
            showCallerInfo = false
            // Release builds always get INFO for the default tag and no file flag, whatever level
            // was passed.
            setTagLevel(defaultTag, Log.INFO)
            return
        }
        setTagLevel(defaultTag, defaultTagLogLevel)
    }

    fun isFileLoggingEnabled(): Boolean {
        return fileLogger != null
    }

    /**
     * Drops the message when logging is off, the tag is blank or unregistered, or pr is below the
     * tag's level. Otherwise it prefixes the caller name and writes the text to logFunction, and
     * to the file if the tag's flag is set.
     */
    private fun print(pr: Int, logFunction: (String, String) -> Int, tag: String?, text: String?, callerLevel: Int) {
        if(enabled.not())
            return
        if(tag.isNullOrBlank())
            return
        val tagLevel = tagLevels[tag] ?: return
        // Priorities rise from VERBOSE(2) to ASSERT(7); a tag set to INFO(4) drops DEBUG(3)
        // messages.
        if(tagLevel.first > pr)
            return
        val callerName = if(showCallerInfo) callerTag(callerLevel) else ""
        val enableFileLogging = tagLevel.second
        // A null text is logged as a placeholder rather than skipped.
        val tmpText = if(text==null) "(null string)" else text
        val curText = callerName + tmpText
        if(curText.length < MAX_LINE) {
            logFunction(tag, curText)
            if(enableFileLogging)
                writeToJavaLogger(pr, tag, curText)
        }
        else {
            // Long text is written as numbered chunks
            var prefix: String
            // This header goes only to logcat, never to the file; the length it reports leaves out
            // the caller name.
            logFunction(tag, "${callerName}[log length:${tmpText.length}]")
            // Example: with no caller name, splitMaxLine is 3593. An 8000-character text gives
            // (8000+3592)/3593 = 3 chunks: [0,3593), [3593,7186) and [7186,8000).
            val splitMaxLine = MAX_LINE - callerName.length - MAX_PREFIX
            val splitCount: Int = (tmpText.length + splitMaxLine - 1) / (splitMaxLine)

            for (i in 0 until splitCount)
            {
                prefix = callerName + "[${i + 1}/${splitCount}]"
                // Every chunk but the last takes exactly splitMaxLine characters; the last takes
                // the rest.
                val subtext = if(tmpText.length > (splitMaxLine*(i+1))) {
                    prefix + tmpText.substring(splitMaxLine*i, splitMaxLine*(i+1))
                }
                else {
                    prefix + tmpText.substring(splitMaxLine*i)
                }
                logFunction(tag, subtext)
                if(enableFileLogging)
                    writeToJavaLogger(pr, tag, subtext)
            }
        }
    }

    fun init(ctx: Context, enable: Boolean, defaultTagName: String,
             defaultTagLogLevel: Int, showCallerName: Boolean) {
        initInternal(enable, ctx, defaultTagName, defaultTagLogLevel, showCallerName)
    }

    /**
     * Replaces any earlier entry for the tag. Because the file flag defaults to false, setting a
     * level again without it turns off file output for that tag. Blank names are ignored.
     */
    fun setTagLevel(tagName: String?, tagLevel: Int, enableFileLogging: Boolean = false) {
        if(tagName.isNullOrBlank())
            return
        tagLevels[tagName] = Pair(tagLevel, enableFileLogging)
    }

    /**
     * Needs init first and is a no-op if a file logger already exists. The folder is chosen in
     * order: the given path if it exists or can be created, then getLogFolder's result. Failures
     * are logged and leave file logging off.
     */
    fun enableFileLogging(ctx: Context, initLogFileFolderPath: String = "", logFileNamePrefix: String = "log") {
        if(initialized == false) {
            Log.i(SYLOG_TAG, "SyLog is not initialized. Call first SyLog.init(~).")
            Log.i(SYLOG_TAG, dumpSettings())
            return
        }
        if(isFileLoggingEnabled() == true) {
            Log.i(SYLOG_TAG, "file logging already enabled.")
            return
        }

        disableFileLogging()
        var sep = File.separator
        try {
            var folderPath = ""
            if(initLogFileFolderPath.isBlank().not()) {
                run {
                    val path = File(initLogFileFolderPath)
                    if (path.exists() || path.mkdirs()) {
                        folderPath = initLogFileFolderPath
                    }
                }
            }
            if(folderPath.isBlank()) {
                run {
                    val logFolder = getLogFolder(ctx)
                    val path = File(logFolder)
                    path.mkdirs()
                    if (path.exists()) {
                        folderPath = logFolder
                    }
                }
            }
            if(folderPath.isBlank()) {
                Log.i(SYLOG_TAG, "file logging setup fail(invalid path)")
                return
            }

            File(folderPath).mkdirs()
            // In FileHandler patterns, %g is the generation number, so with a count of 1 the file
            // is "<prefix>-0.txt".
            val fnames = arrayOf("$folderPath$sep$logFileNamePrefix-%g.txt",
                    "$folderPath$sep$logFileNamePrefix-%d.txt")
            // Opening in append mode keeps earlier content in the file across restarts until the
            // size limit is reached.
            val handler = FileHandler(fnames[0], MAX_FILE_SIZE, 1, true).apply {
                formatter = LogFormatter()
            }

            // getLogger returns the same named logger on every call. Level ALL leaves all
            // filtering to tagLevels, and turning off parent handlers keeps records from also
            // reaching the root logger's handlers.
            val logger = Logger.getLogger(SyLog::class.java.name).apply {
                addHandler(handler)
                setLevel(Level.ALL)
                useParentHandlers = false
            }
            // The fields are set only after every step above has succeeded, so
            // isFileLoggingEnabled stays false on any exception.
            logFilePath = folderPath
            rotatedLogPath = fnames[1]
            fileHandler = handler
            fileLogger = logger
            Log.i(SYLOG_TAG, "log file folder : ${logFilePath}")
            Log.i(SYLOG_TAG, "file log initialized.")
        }
        catch(e: Exception) {
            Log.i(SYLOG_TAG, "file log initialize fail.")
            e.printStackTrace()
        }
    }

    /**
     * The handler is removed from the logger before it is closed. The fields are cleared even if
     * closing throws, so file logging can be enabled again afterwards.
     */
    fun disableFileLogging() {
        if(isFileLoggingEnabled() == false)
            return
        try {
            fileLogger?.removeHandler(fileHandler)
            fileHandler?.close()
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        logFilePath = null
        rotatedLogPath = ""
        fileLogger = null
        fileHandler = null

        Log.i(SYLOG_TAG, "file logging is disabled.")
    }

    /*
    @param: tempLogLevel : temp logging level for current tagName. recommend to use Log.ERROR(=6).
    */
    fun setTempLogLevel(prTagName: String, tempLogLevel: Int = LogLevel.ERROR) {
        // Stores the tag and the matching Log function; an unknown level clears both.
        tempTag = prTagName
        when(tempLogLevel) {
            LogLevel.ERROR -> {
                tempLogFunction = Log::e
            }
            LogLevel.WARN -> {
                tempLogFunction = Log::w
            }
            LogLevel.INFO -> {
                tempLogFunction = Log::i
            }
            LogLevel.DEBUG -> {
                tempLogFunction = Log::d
            }
            LogLevel.VERBOSE -> {
                tempLogFunction = Log::v
            }
            LogLevel.ASSERT -> {
                tempLogFunction = Log::wtf
            }
            else -> {
                Log.w(SYLOG_TAG, "invalid temp log level : ${getLevelName(tempLogLevel)}")
                tempLogFunction = null
                tempTag = null
            }
        }
    }

    /**
     * Formats a level for display; for example, 6 gives "LogLevel:ERROR(6)" and null gives
     * "LogLevel:null(null)".
     */
    fun getLevelName(level: Int?): String {
        val strLvl = when(level) {
            LogLevel.VERBOSE -> "VERBOSE"
            LogLevel.DEBUG -> "DEBUG"
            LogLevel.INFO -> "INFO"
            LogLevel.WARN -> "WARN"
            LogLevel.ERROR -> "ERROR"
            LogLevel.ASSERT -> "ASSERT"
            null -> "null"
            else -> "Unknown"
        }
        return "LogLevel:$strLvl($level)"
    }

    /**
     * The tag list includes the default tag as well, in HashMap order, which is not insertion
     * order.
     */
    fun dumpSettings(): String {
        val str = StringBuffer()
        str.append("//// SyLog settings\n")
        str.append("isInit:$initialized, enabled:$enabled\n")
        str.append("enabledFileLogging:${isFileLoggingEnabled()}")
        if(isFileLoggingEnabled()) {
            str.append(", logFilePath:${logFilePath}")
        }
        str.append("\n")
        str.append("defaultTag:$defaultTag, defaultLogLevel:${getLevelName(tagLevels[defaultTag]?.first)}\n")
        str.append("otherTags(${tagLevels.size}):{\n")
        tagLevels.keys.forEachIndexed { i, key -> str.append("   [$i]$key:${getLevelName(tagLevels[key]?.first)}\n") }
        str.append("}")

        return str.toString()
    }

    /**
     * Unlike the other wrappers, this one has no default callerLevel, so callers must pass the
     * stack-frame index.
     */
    fun verboseWithTag(tagName: String, text: String?, callerLevel: Int) {
        print(LogLevel.VERBOSE, Log::v, tagName, text, callerLevel)
    }
    /**
     * callerLevel is the stack-trace index given to callerTag; it is used only when showCallerInfo
     * is on.
     */
    fun debugWithTag(tagName: String, text: String?, callerLevel: Int = 6) {
        print(LogLevel.DEBUG, Log::d, tagName, text, callerLevel)
    }
    fun debug(text: String?, callerLevel: Int = 6) {
        print(LogLevel.DEBUG, Log::d, defaultTag, text, callerLevel)
    }
    fun infoWithTag(tagName: String, text: String?, callerLevel: Int = 6) {
        print(LogLevel.INFO, Log::i, tagName, text, callerLevel)
    }
    fun info(text: String?, callerLevel: Int = 6) {
        print(LogLevel.INFO, Log::i, defaultTag, text, callerLevel)
    }
    fun warnWithTag(tagName: String, text: String?, callerLevel: Int = 6) {
        print(LogLevel.WARN, Log::w, tagName, text, callerLevel)
    }
    fun warn(text: String?, callerLevel: Int = 6) {
        print(LogLevel.WARN, Log::w, defaultTag, text, callerLevel)
    }
    fun errorWithTag(tagName: String, text: String?, callerLevel: Int = 6) {
        print(LogLevel.ERROR, Log::e, tagName, text, callerLevel)
    }
    fun error(text: String?, callerLevel: Int = 6) {
        print(LogLevel.ERROR, Log::e, defaultTag, text, callerLevel)
    }
}
