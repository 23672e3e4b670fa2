/*
 * Tells content and file Uris apart by scheme, ignoring case; a null Uri or scheme answers false,
 * and both extension functions call the object.
 */
package app.common

import android.content.ContentResolver
import android.net.Uri

object UriSchemes {
    fun isContentUri(uri: Uri?): Boolean = ContentResolver.SCHEME_CONTENT.equals(uri?.scheme, ignoreCase = true)
    fun isFileUri(uri: Uri?): Boolean = ContentResolver.SCHEME_FILE.equals(uri?.scheme, ignoreCase = true)
}

fun Uri.isContentUri(): Boolean = UriSchemes.isContentUri(this)
fun Uri.isFileUri(): Boolean = UriSchemes.isFileUri(this)
