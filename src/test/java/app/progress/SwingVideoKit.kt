package app.progress

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import auth.UserSession
import com.gun0912.tedpermission.TedPermissionActivity
import kr.co.solrerio.android.solrerio.StartSupport
import app.home.MainScreenKit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import standin.StandIn
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.time.Duration

/** Shared set-up of the swing video tests: the server stand-in, a login, a small mp4, MediaStore. */
object SwingVideoKit {
    val server: StandIn get() = StartSupport.server

    /**
     * The app's process as its launcher left it (screens opened directly would restart it otherwise),
     * with a fresh session singleton that reads this test's prefs.
     */
    fun prepare() = StartSupport.newProcess()

    /** Plays the system's part in the permission prompt TedPermission opens (a denial is then closed). */
    fun answerPermissions(grant: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        // peek leaves the queue untouched, so when the next started screen is something else the
        // caller still finds it there.
        if (shadowOf(app).peekNextStartedActivity()?.component?.className != TedPermissionActivity::class.java.name) return
        // Popping the intent and running setup lets the prompt make its permission request, which
        // is read back below.
        val prompt = Robolectric.buildActivity(TedPermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val request = shadowOf(prompt).lastRequestedPermission
        if (request != null) {
            // Grants go to the app first, so later permission checks agree with the result passed
            // in.
            if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
            prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
            shadowOf(Looper.getMainLooper()).idle()
            // On denial the prompt shows a dialog, and pressing its negative button closes it.
            if (!grant) (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Logs in at the stand-in as the app's login does and stores the tokens in UserSession. */
    fun login(id: String = "golfer1", password: String = "pass1234"): Long {
        // Unlike MainScreenKit.login, only the tokens are set up, with no user database or file
        // paths.
        prepare()
        return MainScreenKit.tokens(id, password)
    }

    /** An mp4 with one 16x16 H.263 track of [samples] samples, 100 ms each (nothing decodes it here). */
    fun mp4(file: File, samples: Int = 10): File {
        // i writes 4 bytes and s the low 2 bytes, both big-endian, as ByteBuffer's default order
        // and the shifts give.
        fun i(v: Int) = ByteBuffer.allocate(4).putInt(v).array()
        fun s(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
        // The size field counts the 8-byte header as well: an empty box is 8 bytes, and ftyp with
        // four 4-byte parts is 24.
        fun box(type: String, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { acc, p -> acc + p }
            return i(8 + body.size) + type.toByteArray() + body
        }
        // With a timescale of 1000 the durations are in ms, so 10 samples give 1000.
        val ms = samples * 100
        val matrix = i(0x10000) + i(0) + i(0) + i(0) + i(0x10000) + i(0) + i(0) + i(0) + i(0x40000000)
        val ftyp = box("ftyp", "isom".toByteArray(), i(0x200), "isom".toByteArray(), "mp41".toByteArray())
        // moov needs the mdat data offset for stco, but its size does not depend on that value
        // because every field has a fixed width.
        fun moov(dataOffset: Int) = box("moov",
            box("mvhd", i(0), i(0), i(0), i(1000), i(ms), i(0x10000), s(0x100), ByteArray(10), matrix, ByteArray(24), i(2)),
            box("trak",
                box("tkhd", i(7), i(0), i(0), i(1), i(0), i(ms), ByteArray(16), matrix, i(16 shl 16), i(16 shl 16)),
                box("mdia",
                    box("mdhd", i(0), i(0), i(0), i(1000), i(ms), s(0x55c4), s(0)),
                    box("hdlr", i(0), i(0), "vide".toByteArray(), ByteArray(12), ByteArray(1)),
                    box("minf", box("stbl",
                        box("stsd", i(0), i(1), box("H263", ByteArray(6), s(1), ByteArray(16), s(16), s(16),
                            i(0x480000), i(0x480000), i(0), s(1), ByteArray(32), s(0x18), s(0xffff))),
                        box("stts", i(0), i(1), i(samples), i(100)),
                        box("stsc", i(0), i(1), i(1), i(samples), i(1)),
                        box("stsz", i(0), i(16), i(samples)),
                        box("stco", i(0), i(1), i(dataOffset)))))))
        // The first sample byte sits after ftyp, moov and mdat's own 8-byte header, so moov(0) is
        // built once only to measure it.
        val offset = ftyp.size + moov(0).size + 8
        file.parentFile?.mkdirs()
        // mdat holds samples times 16 zero bytes, matching the fixed 16-byte sample size in stsz:
        // 10 samples give 160 bytes.
        file.writeBytes(ftyp + moov(offset) + box("mdat", ByteArray(samples * 16)))
        return file
    }

    fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    fun clickDialog(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()

    /** Runs the main looper in steps until [done] or [timeoutMs] (real time) has passed. */
    fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean): Boolean {
        // Each step moves the looper clock 50 ms, which fires delayed posts, while the loop itself
        // is bounded by wall-clock time.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        // A last check after the deadline; a timeout returns false rather than throwing, so
        // callers wrap it in assertTrue.
        return done()
    }

    /** The device's MediaStore: registers [FakeMediaStore] and adds [file] as a video. */
    fun addVideo(file: File): Uri {
        val store = mediaStore()
        val uri = store.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
        })
        // insert creates an empty file for the new row, and the copy overwrites it with the video.
        file.copyTo(store.file(uri), true)
        // Registers 320x240 for this uri, so it must be the same uri the app later opens.
        describe(uri)
        return uri
    }

    private var store: FakeMediaStore? = null

    /**
     * The cached provider is reused only while its context is the current application; a new
     * application object, as in a later test, gets a fresh one.
     */
    fun mediaStore(): FakeMediaStore = store?.takeIf { it.context === RuntimeEnvironment.getApplication() }
        ?: Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY).also { store = it }

    /** What the device's media retriever reports for a recorded or picked video. */
    fun describe(uri: Uri) {
        val source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri)
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320")
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240")
    }

    class FakeMediaStore : ContentProvider() {
        /**
         * Rows by id in insertion order; the video bytes live in files named after the id.
         */
        private val rows = LinkedHashMap<Long, ContentValues>()
        private val dir by lazy { File(context!!.cacheDir, "media").apply { mkdirs() } }

        fun file(uri: Uri) = File(dir, "${ContentUris.parseId(uri)}.mp4")
        override fun onCreate() = true
        /**
         * Null when the last segment is not a number or no row has that id.
         */
        override fun getType(uri: Uri) = uri.lastPathSegment?.toLongOrNull()?.let { rows[it] }?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // The next id is one above the largest, starting at 1: rows 1 and 2 give 3, and
            // deleting the highest lets its id be used again.
            val id = (rows.keys.maxOrNull() ?: 0) + 1
            rows[id] = ContentValues(values)
            file(ContentUris.withAppendedId(uri, id)).createNewFile()
            // The returned uri is always under the external video uri, whatever uri was passed in.
            return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
        }

        /**
         * Serves single rows by id only; selection and order are ignored, an unknown id yields
         * null, and without a projection only _ID is returned.
         */
        override fun query(uri: Uri, projection: Array<out String>?, sel: String?, args: Array<out String>?, order: String?): Cursor? {
            val id = ContentUris.parseId(uri)
            val row = rows[id] ?: return null
            val cols = projection ?: arrayOf(MediaStore.MediaColumns._ID)
            return MatrixCursor(cols).apply {
                addRow(cols.map {
                    when (it) {
                        MediaStore.MediaColumns._ID -> id
                        MediaStore.MediaColumns.SIZE -> file(uri).length()
                        else -> row.get(it)
                    }
                })
            }
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

        /** The video, or (asked for an image) its thumbnail: a small PNG. */
        override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
            if (!mimeTypeFilter.startsWith("image/")) return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
            val png = File(dir, "${ContentUris.parseId(uri)}.png")
            // A blank 32x24 bitmap is written on every call, replacing any earlier thumbnail file.
            FileOutputStream(png).use { Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            return AssetFileDescriptor(ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY), 0, png.length())
        }

        override fun delete(uri: Uri, sel: String?, args: Array<out String>?): Int {
            file(uri).delete()
            return if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
        }

        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?) = 0
    }
}
