/*
 * Maps a 1-based index from 1 to 24 onto an emoticon's code string, its text, a menu image and a
 * message image. The three arrays are parallel and are all read at index - 1, so one entry's
 * position has to match across them. The checks use two forms: getEmoticonCode and isValidIndex
 * test the literal range 1..24, while the resource getters test the array bounds. Both give the
 * same result only while every array holds exactly 24 entries. Out-of-range input gives an empty
 * string for text lookups and -1 for drawable lookups.
 */
package chat

import java.util.Locale
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R

object Emoticon {
    // 드로어블, 문자열 리소스의 순서대로 입력해 준다.
    private val textIds = intArrayOf(
        R.string.chat__emoticon001,
        R.string.chat__emoticon002,
        R.string.chat__emoticon003,
        R.string.chat__emoticon004,
        R.string.chat__emoticon005,
        R.string.chat__emoticon006,
        R.string.chat__emoticon007,
        R.string.chat__emoticon008,
        R.string.chat__emoticon009,
        R.string.chat__emoticon010,
        R.string.chat__emoticon011,
        R.string.chat__emoticon012,
        R.string.chat__emoticon013,
        R.string.chat__emoticon014,
        R.string.chat__emoticon015,
        R.string.chat__emoticon016,
        R.string.chat__emoticon017,
        R.string.chat__emoticon018,
        R.string.chat__emoticon019,
        R.string.chat__emoticon020,
        R.string.chat__emoticon021,
        R.string.chat__emoticon022,
        R.string.chat__emoticon023,
        R.string.chat__emoticon024
    )
    /**
     * These are separate images used for the picker menu, kept apart from the drawableIds used for
     * display.
     */
    private val menuDrawableIds = intArrayOf(
        R.drawable.chat__emoticon_menu_001,
        R.drawable.chat__emoticon_menu_002,
        R.drawable.chat__emoticon_menu_003,
        R.drawable.chat__emoticon_menu_004,
        R.drawable.chat__emoticon_menu_005,
        R.drawable.chat__emoticon_menu_006,
        R.drawable.chat__emoticon_menu_007,
        R.drawable.chat__emoticon_menu_008,
        R.drawable.chat__emoticon_menu_009,
        R.drawable.chat__emoticon_menu_010,
        R.drawable.chat__emoticon_menu_011,
        R.drawable.chat__emoticon_menu_012,
        R.drawable.chat__emoticon_menu_013,
        R.drawable.chat__emoticon_menu_014,
        R.drawable.chat__emoticon_menu_015,
        R.drawable.chat__emoticon_menu_016,
        R.drawable.chat__emoticon_menu_017,
        R.drawable.chat__emoticon_menu_018,
        R.drawable.chat__emoticon_menu_019,
        R.drawable.chat__emoticon_menu_020,
        R.drawable.chat__emoticon_menu_021,
        R.drawable.chat__emoticon_menu_022,
        R.drawable.chat__emoticon_menu_023,
        R.drawable.chat__emoticon_menu_024
    )
    private val drawableIds = intArrayOf(
        R.drawable.chat__emoticon001,
        R.drawable.chat__emoticon002,
        R.drawable.chat__emoticon003,
        R.drawable.chat__emoticon004,
        R.drawable.chat__emoticon005,
        R.drawable.chat__emoticon006,
        R.drawable.chat__emoticon007,
        R.drawable.chat__emoticon008,
        R.drawable.chat__emoticon009,
        R.drawable.chat__emoticon010,
        R.drawable.chat__emoticon011,
        R.drawable.chat__emoticon012,
        R.drawable.chat__emoticon013,
        R.drawable.chat__emoticon014,
        R.drawable.chat__emoticon015,
        R.drawable.chat__emoticon016,
        R.drawable.chat__emoticon017,
        R.drawable.chat__emoticon018,
        R.drawable.chat__emoticon019,
        R.drawable.chat__emoticon020,
        R.drawable.chat__emoticon021,
        R.drawable.chat__emoticon022,
        R.drawable.chat__emoticon023,
        R.drawable.chat__emoticon024
    )

    fun getEmoticonCode(index : Int): String {
        return if (index in 1..24) {
            // For index 5 this builds "(01_005)"; index 25 gives an empty string.
            String.format(Locale.KOREA, "%s%03d%s", "(01_", index, ")")
        } else {
            ""
        }
    }

    fun getEmoticonText(index : Int): String {
        val tIndex = index - 1
        if (tIndex in textIds.indices) {
            val app = MyApplication.instance
            // It resolves through the application instance, so it works without an activity.
            return app.getString(textIds[tIndex])
        }
        return ""
    }

    fun getDrawableRes(index : Int): Int {
        val dIndex = index - 1
        // The -1 sentinel marks an index outside the array, and callers must check for it before
        // using the result as a resource id.
        if (dIndex in drawableIds.indices) {
            return drawableIds[dIndex]
        }
        return -1
    }

    fun getMenuDrawableRes(index : Int): Int {
        val dIndex = index - 1
        if (dIndex in menuDrawableIds.indices) {
            return menuDrawableIds[dIndex]
        }
        return -1
    }

    fun getEmoticonTag(index : Int): String {
        val text = getEmoticonText(index)
        // If the text for an index resolves to "smile", the tag is "(smile)"; an index out of
        // range or a blank text yields "".
        return if (!text.isBlank()) {
            "($text)"
        } else {
            ""
        }
    }

    fun isValidIndex(index : Int): Boolean {
        return index in 1..24
    }

}
