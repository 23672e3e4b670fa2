/*
 * Provides string helpers: hex and byte conversion, joining numbers into text, lenient number
 * parsing, BOM stripping and reducing Korean text to initial consonants for index search. Object
 * initialization builds the locale-ordered jamoChars table, fills jamoMap and prepares the BOM
 * strings, so toCompatJamo can rely on jamoMap. decode reuses hexToBytes before applying its key.
 */
package app.util

import android.nfc.FormatException
import android.util.SparseIntArray
import app.core.SyLog
import java.util.Locale

@Suppress("unused", "MemberVisibilityCanBePrivate")
object StringUtils {

    // Index characters: initial consonants and latin letters (order depends on the locale), then '#'
    val jamoChars: CharArray

    // Maps choseong and compatibility jamo to their base compatibility consonant
    var jamoMap: SparseIntArray? = null
        private set

    /**
     * Decoding EF BB BF as UTF-8 yields the single character U+FEFF, which removeBom can strip.
     */
    val utf8Bom: String
    private val utf16LeBom: String
    private val utf16BeBom: String
    private val utf32BeBom: String
    private val utf32LeBom: String

    /**
     * Each character pair becomes one byte, e.g. "0aff" gives 0x0A and 0xFF (stored as -1). Empty
     * or odd-length input throws FormatException, and a non-hex pair throws NumberFormatException
     * from toInt.
     */
    @Throws(FormatException::class)
    fun hexToBytes(hex: String): ByteArray {
        if (hex.length < 2 || hex.length % 2 != 0) {
            throw FormatException()
        }

        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            val start = i * 2
            val s = hex.substring(start, start + 2)
            bytes[i] = s.toInt(16).toByte()
        }

        return bytes
    }

    /**
     * Empty strings and strings that already start upper-case come back as the same instance.
     */
    fun capitalize(s: String): String {
        return if (s.isEmpty() || Character.isUpperCase(s[0])) {
            s
        } else if (s.length == 1) {
            Character.toUpperCase(s[0]).toString()
        } else {
            Character.toUpperCase(s[0]).toString() + s.substring(1)
        }
    }

    /**
     * No separator is added, so [12, 3] and [1, 23] both give "123".
     */
    fun concatLongs(longArr: LongArray): String {
        val buffer = StringBuffer()
        for (l in longArr) {
            buffer.append(l)
        }

        return buffer.toString()
    }

    /**
     * A separator is appended after every value and the last one is cut off, so [1, 2] with ","
     * builds "1,2," and returns "1,2".
     */
    fun joinLongs(longArr: LongArray, separator: String): String {
        if (separator.isEmpty()) {
            return concatLongs(longArr)
        }

        val buffer = StringBuffer()
        for (l in longArr) {
            buffer.append(l)
            buffer.append(separator)
        }
        // An empty array leaves the buffer at length 0, and this check skips the delete.
        if (buffer.length >= separator.length) {
            buffer.delete(buffer.length - separator.length, buffer.length)
        }
        return buffer.toString()
    }

    fun formatUs(format: String, vararg args: Any): String {
        return String.format(Locale.US, format, *args)
    }

    /**
     * Whitespace is removed and A-Z are lowercased. Hangul consonants and syllables become plain
     * compatibility consonants; codes that jamoMap does not know are logged and kept unchanged.
     */
    fun toCompatJamo(target: String): String {
        val t = target.replace("\\s+".toRegex(), "")

        var i = 0
        val len = t.length
        val buffer = StringBuffer()

        while (i < len) {
            var ch = t[i].code

            if (ch in 0x41..0x5A) {
                ch = Character.toLowerCase(ch)
            } else if (ch in 0x3131..0x314E || ch in 0x1100..0x1112) {
                // Double consonants map to their single form (0x3132 to 0x3131). Compound codes in
                // the range, such as 0x3133, have no entry.
                val lookup = jamoMap!!.get(ch, 0)
                if (lookup == 0) {
                    SyLog.error("invalid ch:0x" + Integer.toHexString(ch))
                } else {
                    ch = lookup
                }
            } else if (ch in 0xAC00..0xD7A3) {
                // initial consonant of a precomposed syllable
                val choseong = 0x1100 + (ch - 0xAC00) / (21 * 28)
                // Each initial consonant spans 21 × 28 = 588 syllables. For example, 0xD55C gives
                // (0xD55C − 0xAC00) / 588 = 18, then choseong 0x1112, then 0x314E.
                val lookup = jamoMap!!.get(choseong, 0)
                if (lookup == 0) {
                    val s = Integer.toHexString(ch)
                    SyLog.error("invalid choseong:0x$s")
                } else {
                    ch = lookup
                }
            }

            buffer.append(ch.toChar())
            i++
        }

        return buffer.toString()
    }

    fun bytesToHex(buf: ByteArray): String {
        if (buf.isEmpty()) return ""

        val buffer = StringBuffer(buf.size * 2)

        for (b in buf) {
            // The mask undoes sign extension, so -1 becomes 255 and prints as "ff"; values below
            // 16 get a leading zero.
            val h = b.toInt() and 0xFF
            val s = Integer.toHexString(h)

            if (s.length == 1) {
                buffer.append("0")
                buffer.append(s)
            } else if (s.length == 2) {
                buffer.append(s)
            } else {
                SyLog.error("invalid:$s")
                buffer.setLength(0)
                break
            }
        }

        return buffer.toString()
    }

    fun initJamoMap() {
        if (jamoMap != null) return

        jamoMap = SparseIntArray()

        // first entry is the target, the rest are the keys mapped to it
        val maps = arrayOf(
            intArrayOf((0x3131 ), 0x1100, 0x1101, 0x3131, 0x3132),
            intArrayOf((0x3134 ), 0x1102, 0x3134),
            intArrayOf((0x3137 ), 0x1103, 0x1104, 0x3137, 0x3138),
            intArrayOf((0x3139 ), 0x1105, 0x3139),
            intArrayOf((0x3141 ), 0x1106, 0x3141),
            intArrayOf((0x3142 ), 0x1107, 0x1108, 0x3142, 0x3143),
            intArrayOf((0x3145 ), 0x1109, 0x110A, 0x3145, 0x3146),
            intArrayOf((0x3147 ), 0x110B, 0x3147),
            intArrayOf((0x3148 ), 0x110C, 0x110D, 0x3148, 0x3149),
            intArrayOf((0x314A ), 0x110E, 0x314A),
            intArrayOf((0x314B ), 0x110F, 0x314B),
            intArrayOf((0x314C ), 0x1110, 0x314C),
            intArrayOf((0x314D ), 0x1111, 0x314D),
            intArrayOf((0x314E ), 0x1112, 0x314E)
        )

        // Every key, the target included, points to the first entry of its row, so 0x1101 and
        // 0x3132 both resolve to 0x3131.
        for (ins in maps) {
            val first = ins[0]
            for (i in 1 until ins.size) {
                jamoMap?.append(ins[i], first)
            }
        }
    }

    /**
     * The distinct path uses a HashSet, which drops the input order, so isSort restores a stable
     * order. For example, [3, 1, 3] with both flags set gives "1,3".
     */
    fun joinToCsv(prArr: Array<Long>, isDistinct: Boolean, isSort: Boolean): String {
        if (prArr.isEmpty()) {
            SyLog.warn("array empty")
            return ""
        }

        val longArr: LongArray?

        if (isDistinct) {
            val list = prArr.toList()
            val set: Set<Long> = HashSet(list)
            longArr = set.toLongArray()
        } else {
            longArr = prArr.toLongArray()
        }

        if (isSort) {
            longArr.sort()
        }

        return joinLongs(longArr, ",")
    }

    fun parseDouble(str: String): Double {
        // Commas become dots, so "1,5" parses as 1.5. Only empty input is special-cased to 0;
        // other malformed text throws.
        return if (str.isEmpty()) 0.0 else str.replace(",", ".").toDouble()
    }

    fun parseInt(str: String): Int {
        return if (str.isEmpty()) 0 else str.toInt()
    }

    fun parseLong(str: String): Long {
        return if (str.isEmpty()) 0 else str.toLong()
    }

    fun removeBom(s: String, bom: String): String {
        return if (s.startsWith(bom)) s.substring(bom.length) else s
    }

    /**
     * Reverses the server's reply encoding: hex pairs, each byte XOR-ed with the key byte at the
     * same position (the key repeats). Throws like hexToBytes on malformed text.
     */
    fun decode(text: String, key: String): String {
        val bytes = hexToBytes(text.trim())
        // The key is applied as its UTF-8 bytes, so a non-ASCII key character contributes several
        // key bytes.
        val k = key.toByteArray(Charsets.UTF_8)
        for (i in bytes.indices) bytes[i] = (bytes[i].toInt() xor k[i % k.size].toInt()).toByte()
        return String(bytes, Charsets.UTF_8)
    }

    /** The reply key shared with the video server. */
    fun defaultKey(): String = "standin"

    /**
     * jamoChars gets 41 entries: the 14 consonants followed by a to z on a Korean-language device,
     * a to z followed by the consonants elsewhere, and '#' last.
     */
    init {
        val compJamo = charArrayOf('ㄱ', 'ㄴ', 'ㄷ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅅ', 'ㅇ', 'ㅈ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ')
        val compEn = charArrayOf('a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
                                 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z')
        val array: CharArray
        val ko = "ko"
        val devLang = Locale.getDefault().language
        val devKor = devLang.equals(ko, ignoreCase = true)

        if (devKor) {
            array = CharArray(compJamo.size + compEn.size + 1)
            compJamo.copyInto(array, 0, 0, compJamo.size)

            for (i in compEn.indices) {
                array[compJamo.size + i] = ((97 ) + i).toChar()
            }
        } else {
            array = CharArray(compEn.size + compJamo.size + 1)

            for (i in compEn.indices) {
                array[i] = ((97 ) + i).toChar()
            }

            compJamo.copyInto(array, compEn.size, 0, compJamo.size)
        }

        array[array.size - 1] = '#'
        jamoChars = array

        // jamoMap is filled here so that it is ready before any call to toCompatJamo.
        initJamoMap()

        val bomBytes = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        utf8Bom = String(bomBytes, Charsets.UTF_8)

        utf16BeBom = String(byteArrayOf(0xFE.toByte(), 0xFF.toByte()), Charsets.UTF_8)
        utf16LeBom = String(byteArrayOf(0xFF.toByte(), 0xFE.toByte()), Charsets.UTF_8)
        utf32BeBom = String(byteArrayOf(0x00, 0x00, 0xFE.toByte(), 0xFF.toByte()), Charsets.UTF_8)
        utf32LeBom = String(byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 0x00, 0x00), Charsets.UTF_8)
    }
}
