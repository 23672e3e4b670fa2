// Stand-in for the file picker's FileResultCallback (com.jaiselrahman:filepicker is not served by
// any registry): receives the files the loader listed.
package com.jaiselrahman.filepicker.loader

import com.jaiselrahman.filepicker.model.MediaFile

fun interface FileResultCallback {
    fun onResult(files: ArrayList<MediaFile>)
}
