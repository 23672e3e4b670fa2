// Stand-in for the file picker's MediaFile (com.jaiselrahman:filepicker is not served by any
// registry): one listed file. Two MediaFiles are equal when their paths are.
package com.jaiselrahman.filepicker.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.File

class MediaFile(val path: String, val size: Long, val date: Long, val duration: Long) : Parcelable {
    val name: String
        get() = File(path).name
    val uri: Uri
        get() = Uri.fromFile(File(path))

    override fun equals(other: Any?) = other is MediaFile && other.path == path
    override fun hashCode() = path.hashCode()

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeLong(size)
        dest.writeLong(date)
        dest.writeLong(duration)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaFile> {
            override fun createFromParcel(p: Parcel) = MediaFile(p.readString()!!, p.readLong(), p.readLong(), p.readLong())
            override fun newArray(size: Int) = arrayOfNulls<MediaFile>(size)
        }
    }
}
