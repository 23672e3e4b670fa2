/*
 * Provides regex-based InputFilter instances for edit boxes, plus an identifier check. Each filter
 * returns null to accept an edit and an empty string to drop the inserted text. Five filters test
 * the whole source against an anchored pattern, letterOrDigitFilter checks characters one by one,
 * and whitespaceFilter inverts the logic to reject only all-whitespace input.
 */
package app.ui

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

// Basic Filters For EDIT BOX -----------------------------------------------------------------------------------------------------
object InputValidator {
    /**
     * Null tells the framework to accept the edit unchanged, while the empty text below replaces
     * the inserted characters with nothing.
     */
    val mNullText: CharSequence? = null
    val mEmptyText: CharSequence = ""

    val digitsPattern: Pattern = Pattern.compile("^[0-9]+$")
    val lettersPattern: Pattern = Pattern.compile("^[a-zA-Z]+$")
    val alphanumericPattern: Pattern = Pattern.compile("^[a-zA-Z0-9]+$")
    private val identifierPattern: Pattern = Pattern.compile("^[_a-zA-Z0-9]+$")
    /**
     * Covers the consonant jamo ㄱ through ㅎ and the precomposed syllables 가 through 힣, and any
     * other character fails the match.
     */
    val hangulPattern: Pattern = Pattern.compile("^[ㄱ-ㅎ가-힣]+$")
    val whitespacePattern: Pattern = Pattern.compile("\\s+")
    /**
     * Accepts only letters, digits, underscore, hyphen, '@' and '.', in any order, so it limits
     * the allowed characters but does not check address structure.
     */
    val emailPattern: Pattern = Pattern.compile("^[_\\-@.a-zA-Z0-9]+$")

    private val digitsFilter: InputFilter = object : InputFilter {
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int,
                            dend: Int): CharSequence? {
            // The pattern is matched against the whole source, not just source[start, end). Typing
            // '7' passes, while 'a' gets empty text back and is dropped. A deletion's empty source
            // fails the '+', and the empty text returned still leaves the deletion intact.
            if (source == null) return mEmptyText
            return if (digitsPattern.matcher(source).matches())
                mNullText
            else
                mEmptyText
        }
    }

    private val lettersFilter: InputFilter = object : InputFilter {
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int,
                            dend: Int): CharSequence? {
            if (source == null) return mEmptyText
            return if (lettersPattern.matcher(source).matches())
                mNullText
            else
                mEmptyText
        }
    }

    private val alphanumericFilter: InputFilter = object : InputFilter {
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int,
                            dend: Int): CharSequence? {
            if (source == null) return mEmptyText
            return if (alphanumericPattern.matcher(source).matches())
                mNullText
            else
                mEmptyText
        }
    }

    private val emailFilter: InputFilter = object : InputFilter {
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int,
                            dend: Int): CharSequence? {
            if (source == null) return mEmptyText
            return if (emailPattern.matcher(source).matches())
                mNullText
            else
                mEmptyText
        }
    }

    private val hangulFilter: InputFilter = object : InputFilter {
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int,
                            dend: Int): CharSequence? {
            if (source == null) return mEmptyText
            return if (hangulPattern.matcher(source).matches())
                mNullText
            else
                mEmptyText
        }
    }

    private val letterOrDigitFilter: InputFilter = object : InputFilter {
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int,
                            dend: Int): CharSequence? {
            if (source == null) return mEmptyText
            // Only the inserted range is checked, and any character outside
            // Character.isLetterOrDigit, such as '-', rejects the whole insertion.
            for (i in start until end) {
                val c = source[i]
                if (!Character.isLetterOrDigit(c)) return mEmptyText
            }
            return mNullText
        }
    }

    val whitespaceFilter: InputFilter = object : InputFilter {
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int,
                            dend: Int): CharSequence? {
            if (source == null) return mNullText
            // Rejects input made only of whitespace, such as a typed space, while 'a b' does not
            // fully match and is accepted with its space.
            return if (whitespacePattern.matcher(source).matches())
                mEmptyText
            else
                mNullText
        }
    }

    fun isValidIdentifier(target: String): Boolean {
        // Blank input fails before matching; otherwise 'user_1' passes and 'user-1' fails on the
        // hyphen.
        if (target.isBlank()) return false

        return identifierPattern.matcher(target).matches()
    }
}
