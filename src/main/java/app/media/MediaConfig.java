/*
 * Holds fixed media settings as a singleton: the accepted video MIME types, only MP4, and JPEG as
 * the bitmap compression format.
 */
package app.media;

import android.graphics.Bitmap;

public final class MediaConfig {
    public static final MediaConfig INSTANCE = new MediaConfig();
    private static final String[] videoTypes = {"video/mp4"};
    private static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    private MediaConfig() {}

    /**
     * Returns the shared array itself, so a caller writing into it changes the value for every
     * caller.
     */
    public final String[] getVideoTypes() {
        return videoTypes;
    }

    public final Bitmap.CompressFormat getCompressFormat() {
        return compressFormat;
    }
}
