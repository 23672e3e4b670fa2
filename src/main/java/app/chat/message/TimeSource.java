package app.chat.message;

import java.util.Date;

/**
 * The clock that new rows take their timestamps from. {@link #now} (and {@link #timeNow}, the name
 * AppInfo reads) answers getTime() with the current time at each call.
 */
public final class TimeSource {
    public static final Date now = new Date() {
        @Override
        public long getTime() {
            return System.currentTimeMillis();
        }
    };
    public static final Date timeNow = now;

    private TimeSource() {
    }
}
