/*
 * Maps a 1-based index from 1 to 12 onto a code string, a string resource and a drawable resource.
 * The two arrays are parallel and are read at index - 1. Out-of-range input gives an empty string
 * or -1.
 */
package chat

import java.util.Locale
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R

object AutoText {
    // 드로어블, 문자열 리소스의 순서대로 입력해 준다.
    private val textIds = intArrayOf(
        R.string.chat__autotext001,
        R.string.chat__autotext002,
        R.string.chat__autotext003,
        R.string.chat__autotext004,
        R.string.chat__autotext005,
        R.string.chat__autotext006,
        R.string.chat__autotext007,
        R.string.chat__autotext008,
        R.string.chat__autotext009,
        R.string.chat__autotext010,
        R.string.chat__autotext011,
        R.string.chat__autotext012
    )
    private val drawableIds = intArrayOf(
        R.drawable.chat__autotext_001,
        R.drawable.chat__autotext_002,
        R.drawable.chat__autotext_003,
        R.drawable.chat__autotext_004,
        R.drawable.chat__autotext_005,
        R.drawable.chat__autotext_006,
        R.drawable.chat__autotext_007,
        R.drawable.chat__autotext_008,
        R.drawable.chat__autotext_009,
        R.drawable.chat__autotext_010,
        R.drawable.chat__autotext_011,
        R.drawable.chat__autotext_012
    )

    fun getAutoTextCode(index : Int): String {
        return if (index in 1..12) {
            // For index 7 this builds "<01_007>".
            String.format(Locale.KOREA, "%s%03d%s", "<01_", index, ">")
        } else {
            ""
        }
    }

    fun getDrawableRes(index : Int): Int {
        // Index 1 reads element 0; index 0 or 13 falls outside the array and returns -1.
        val dIndex = index - 1
        if (dIndex in drawableIds.indices) {
            return drawableIds[dIndex]
        }
        return -1
    }

    fun getAutoTextString(index : Int): String {
        val tIndex = index - 1
        if (tIndex in textIds.indices) {
            // It goes through the application instance, so no activity is needed.
            val app = MyApplication.instance
            return app.getString(textIds[tIndex])
        }
        return ""
    }

    fun isValidIndex(index : Int): Boolean {
        // The range is hard-coded and has to stay equal to the length of both arrays.
        return index in 1..12
    }
}
