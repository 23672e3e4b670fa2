/*
 * Strips a fixed set of punctuation from text: slash, backslash, hyphen, asterisk, underscore,
 * percent, semicolon, parentheses, equals sign, exclamation and question marks, angle brackets and
 * apostrophe.
 */
package app.common

import android.text.InputFilter
import app.ui.InputValidator
import java.util.regex.Pattern
import kotlin.text.toRegex

object InputSanitizer {
    private val unsafePattern = Pattern.compile("[/\\\\\\-*_%;()=!<>?']")

    fun removeUnsafeChars(input: String?): String {
        // Null or blank input returns an empty string, so input that is only whitespace is dropped
        // rather than kept.
        return if (input.isNullOrBlank()) {
            ""
        } else {
            input.replace(unsafePattern.toRegex(), "")
        }
    }
    fun getUnsafeCharPattern(): Pattern {
        return unsafePattern
    }

    private val filter = InputFilter { source, _, _, _, _, _ ->
        if (source != null && !getUnsafeCharPattern().matcher(source).matches()) {
            InputValidator.mNullText
        } else {
            InputValidator.mEmptyText
        }
    }
}
