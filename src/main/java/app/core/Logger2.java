/*
 * Static logger that wraps android.util.Log with one global tag and level, optional per-tag
 * levels, and a separate tag for long verbose dumps. init sets the tag and the on-off switch. When
 * the app is debuggable, it takes the requested level and caller display; otherwise it forces INFO
 * with no caller prefix and no temp tag. Each public method checks its gate, may prefix the
 * message with the caller's class and method, and then writes to Log.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.HashMap;

public abstract class Logger2 {

    private static String tag = "SyLog";
    private static String tempTag = null;
    private static boolean enabled = true;
    private static boolean showCaller = false;

    /**
     * Compared with the Log priority constants, which rise from VERBOSE to ERROR; at INFO, debug
     * and verbose calls are dropped while info, warn and error calls are written.
     */
    private static int level = Log.INFO;
    /**
     * Maps a tag to its own minimum level and is filled only through setTagLevel; the *WithTag
     * methods ignore the global level and log nothing for a tag that is not in this map.
     */
    private static HashMap tagLevels = new HashMap();

    public static void debug(String msg) {
        if (enabled && level <= Log.DEBUG) {
            if (showCaller) {
                msg = getCallerTag() + msg;
            }
            Log.d(tag, msg);
        }
    }

    public static void debugWithTag(String filter, String msg) {
        // Logs under the filter name, not the global tag, and only when that tag's level is DEBUG
        // or lower.
        if (enabled
                && filter != null
                && filter.length() != 0
                && tagLevels.containsKey(filter)
                && ((Integer) tagLevels.get(filter)) <= Log.DEBUG) {
            if (showCaller) {
                msg = getCallerTag() + msg;
            }
            Log.d(filter, msg);
        }
    }

    public static void error(String msg) {
        if (enabled && level <= Log.ERROR) {
            if (showCaller) {
                msg = getCallerTag() + msg;
            }
            Log.e(tag, msg);
        }
    }

    public static void errorWithTag(String filter, String msg) {
        if (enabled
                && filter != null
                && filter.length() != 0
                && tagLevels.containsKey(filter)
                && ((Integer) tagLevels.get(filter)) <= Log.ERROR) {
            if (showCaller) {
                msg = getCallerTag() + msg;
            }
            Log.e(filter, msg);
        }
    }

    private static String getCallerTag() {
        // frame of the code that called the public log method
        StackTraceElement stackTraceToPrint =
                Thread.currentThread().getStackTrace()[4];
        // Keeps the part after the last dot, so app.core.Foo called from run gives [Foo:run].
        String[] arr = stackTraceToPrint.getClassName().split("\\.");
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(arr.length > 0 ? arr[arr.length - 1] : "");
        builder.append(":");
        builder.append(stackTraceToPrint.getMethodName());
        builder.append("]");
        return builder.toString();
    }

    public static void info(String msg) {
        if (enabled && level <= Log.INFO) {
            if (showCaller) {
                msg = getCallerTag() + msg;
            }
            Log.i(tag, msg);
        }
    }

    public static void infoWithTag(String filter, String msg) {
        if (enabled
                && filter != null
                && filter.length() != 0
                && tagLevels.containsKey(filter)
                && ((Integer) tagLevels.get(filter)) <= Log.INFO) {
            if (showCaller) {
                msg = getCallerTag() + msg;
            }
            Log.i(filter, msg);
        }
    }

    public static void init(
            Context context, boolean enable, String logTag, int logLevel, boolean display) {
        enabled = enable;
        if (logTag != null && logTag.length() > 0) {
            tag = logTag;
        }
        // A null context counts as debuggable, so the requested level and caller display are used.
        boolean isDebug =
                context == null
                        || ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)
                                != 0);
        if (isDebug) {
            level = logLevel;
            showCaller = display;
            // A non-null tempTag is what turns verboseLong and setTempTag on.
            tempTag = "TempLog";
            return;
        }
        // Non-debuggable builds ignore logLevel and display.
        level = Log.INFO;
        showCaller = false;
        tempTag = null;
    }

    public static void setTagLevel(String tag, int level) {
        if (tag != null && tag.length() != 0) {
            Logger2.tagLevels.put(tag, level);
        }
    }

    public static void setTempTag(String tag) {
        // Only renames the temp tag; it cannot switch verbose dumps back on after a non-debuggable
        // init.
        if (tempTag == null) return;
        if (tag != null && tag.length() > 0) {
            tempTag = tag;
        }
    }

    public static void verboseLong(String msg) {

        // Gated by tempTag rather than by the level, so it works at any level in a debuggable
        // build.
        if (enabled && tempTag != null) {
            int maxLogSize = 3600;
            if (msg.length() > maxLogSize) {
                // The caller prefix is added before splitting, so it counts toward the length and
                // lands in chunk 1.
                if (showCaller) {
                    msg = getCallerTag() + msg;
                }

                Log.v(tempTag, "log length = " + msg.length());
                // Example: 8000 characters give (8000+3599)/3600 = 3 chunks, covering 0-3600,
                // 3600-7200 and 7200-8000.
                int chunkCount = (msg.length() + maxLogSize - 1) / maxLogSize; // integer division
                for (int i = 0; i < chunkCount; i++) {
                    int max = maxLogSize * (i + 1);
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("chunk(");
                    stringBuilder.append(i + 1);
                    stringBuilder.append("/");
                    stringBuilder.append(chunkCount);
                    stringBuilder.append("):");
                    // The last chunk runs to the end of the message, because max may pass its
                    // length.
                    if (max >= msg.length()) {
                        Log.v(tempTag, stringBuilder.append(msg.substring(maxLogSize * i)).toString());
                    } else {
                        Log.v(tempTag, stringBuilder.append(msg.substring(maxLogSize * i, max)).toString());
                    }
                }
                return;
            }
            // Messages of 3600 characters or fewer go out as one entry with no chunk header.
            if (showCaller) {
                msg = getCallerTag() + msg;
            }
            Log.v(tempTag, msg);
        }
    }

    public static void verbose(String msg) {
        if (enabled && level <= Log.VERBOSE) {
            if (showCaller) {
                msg = getCallerTag() + msg;
            }
            Log.v(tag, msg);
        }
    }

    public static void verboseWithTag(String filter, String msg) {
        if (enabled
                && filter != null
                && filter.length() != 0
                && tagLevels.containsKey(filter)
                && ((Integer) tagLevels.get(filter)) <= Log.VERBOSE) {
            if (showCaller) {
                msg = getCallerTag() + msg;
            }
            Log.v(filter, msg);
        }
    }

    public static void warn(String msg) {
        if (enabled && level <= Log.WARN) {
            if (showCaller) {
                msg = getCallerTag() + msg;
            }
            Log.w(tag, msg);
        }
    }

    public static void warnWithTag(String filter, String msg) {
        if (enabled
                && filter != null
                && filter.length() != 0
                && tagLevels.containsKey(filter)
                && ((Integer) tagLevels.get(filter)) <= Log.WARN) {
            if (showCaller) {
                msg = getCallerTag() + msg;
            }
            Log.w(filter, msg);
        }
    }
}
