/*
 * Sorts files by last-modified time, oldest first, with equal times treated as equal. A null file
 * throws, because the code unwraps both arguments with !!.
 */
package kr.co.solrerio.android.solrerio.ui.swing_analysis

import java.io.File

internal object ModifiedTimeComparator : Comparator<File?> {
    fun compareLastModified(o1: File?, o2: File?): Int {
        if (o1!!.lastModified() > o2!!.lastModified()) return 1
        else {
            if (o1.lastModified() < o2.lastModified()) return -1
            else return 0
        }
    }

    override fun compare(o1: File?, o2: File?): Int {
        return compareLastModified(o1, o2)
    }
}
