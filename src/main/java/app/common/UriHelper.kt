/*
 * Checks and copies content reached through Android URIs. hasRows and queryRows query a
 * ContentResolver and close the cursor they open. isLoadable relies on hasRows for content URIs
 * and on the file system for file URIs and bare paths. copyUri streams bytes from a content or
 * file source to a content or file destination.
 */
package app.common

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import app.core.SyLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kr.co.solrerio.android.solrerio.MyApplication

object UriHelper {
    // content provider query
    fun hasRows(ctx: Context, uri: Uri, column: String): Boolean {
        var ret = false
        // The query asks for a single column. The result is true when it returns at least one row,
        // and a null cursor gives false.
        val c = ctx.contentResolver.query(uri, Array(1) { column }, null, null, null)
        if (c?.moveToFirst() == true) {
            ret = true
        }
        c?.close()
        return ret
    }
    fun queryRows(ctx: Context, uri: Uri, columns: Array<String>): MutableList<Map<String, Any>>? {
        // The method returns null when the cursor is null or has no rows.
        val c = ctx.contentResolver.query(uri, columns, null, null, null)
        c?.let {
            if (it.moveToFirst()) {
                val rows = mutableListOf<Map<String, Any>>()
                do {
                    try {
                        val row = mutableMapOf<String, Any>()
                        for (colName in columns) {
                            val colIndex = c.getColumnIndexOrThrow(colName)
                            // Each value is read with the getter for its stored type, so one
                            // column can yield Int, Float, String or ByteArray from row to row.
                            // getInt and getFloat can lose the range or precision of larger stored
                            // values.
                            val colType = c.getType(colIndex)
                            val colValue = when (colType) {
                                Cursor.FIELD_TYPE_INTEGER -> c.getInt(colIndex)
                                Cursor.FIELD_TYPE_FLOAT -> c.getFloat(colIndex)
                                Cursor.FIELD_TYPE_STRING -> c.getString(colIndex)
                                Cursor.FIELD_TYPE_BLOB -> c.getBlob(colIndex)
                                else -> null
                            }
                            // A NULL field leaves its key out of the row map instead of storing
                            // null.
                            colValue?.let { value ->
                                row[colName] = value
                            }
                        }
                        rows.add(row)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        // A row whose column lookup or read throws is skipped. continue jumps to
                        // the moveToNext check, so the remaining rows are still read.
                        continue
                    }
                } while (c.moveToNext())
                c.close()
                return rows
            }
        }
        c?.close()
        return null
    }
    fun copyUri(ctx: Context, srcUri: Uri, destUri: Uri) {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            SyLog.info("source : $srcUri")
            SyLog.info("destination : $destUri")
            inputStream = when {
                srcUri.isContentUri() -> ctx.contentResolver.openInputStream(srcUri)
                // Only content and file schemes get a stream; any other scheme leaves it null, the
                // !! below throws, and the catch logs it and deletes a partly written file.
                srcUri.isFileUri() -> FileInputStream(srcUri.path!!)
                else -> null
            }
            outputStream = when {
                destUri.isContentUri() -> ctx.contentResolver.openOutputStream(destUri)
                destUri.isFileUri() -> {
                    val path = destUri.path
                    // createNewFile makes the file if it is absent. An existing file is then
                    // truncated by FileOutputStream.
                    File(path!!).createNewFile()
                    FileOutputStream(path)
                }
                else -> null
            }
            // The copy buffer holds 1,024,000 bytes.
            val buffer = ByteArray(1024 * 1000)
            var read: Int
            // read returns -1 at the end of the stream, which ends the loop. A null destination
            // stream throws here and lands in the catch.
            while (inputStream!!.read(buffer).also { read = it } >= 0) {
                outputStream!!.write(buffer, 0, read)
            }
            inputStream.close()
            outputStream!!.close()
            SyLog.info("copy completed")
        } catch (e: Exception) {
            e.printStackTrace()
            try { inputStream?.close() } catch (ignored: Exception) {}
            try { outputStream?.close() } catch (ignored: Exception) {}
            if (destUri.isFileUri()) destUri.path?.let { File(it).delete() }
        } catch (e: Throwable) {
            try { inputStream?.close() } catch (ignored: Exception) {}
            try { outputStream?.close() } catch (ignored: Exception) {}
            throw e
        }
    }
    fun isLoadable(uri: Uri): Boolean {
        SyLog.info("uri loadable check : $uri")
        val ctx = MyApplication.getAppContext()
        var ret = false
        when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT -> {
                // A document URI must resolve to a row and also appear among the app's persisted
                // URI grants. Other content URIs only need a row with _ID.
                ret = if (DocumentsContract.isDocumentUri(ctx, uri)) {
                    // a document uri also needs a persisted permission grant
                    val grantedUris = ctx.contentResolver.persistedUriPermissions.map { it.uri }
                    hasRows(ctx, uri, DocumentsContract.Document.COLUMN_DOCUMENT_ID) && grantedUris.contains(uri)
                } else {
                    hasRows(ctx, uri, MediaStore.MediaColumns._ID)
                }
            }
            ContentResolver.SCHEME_FILE -> {
                val path = uri.path
                if (path.isNullOrBlank()) {
                    SyLog.error("path is empty")
                } else {
                    SyLog.info("uri file path : $path")
                    val file = File(path)
                    // A file that exists but is empty counts as not loadable.
                    ret = file.exists() && file.length() > 0
                }
            }
            else -> {
                val uriStr = uri.toString()
                // Any other URI is checked by its string form. A string starting with a slash is
                // treated as a file path and only needs to exist; any other string is assumed
                // loadable.
                if (uriStr.startsWith('/')) {
                    ret = File(uriStr).exists()
                } else {
                    ret = true
                }
            }
        }
        return ret
    }
}
