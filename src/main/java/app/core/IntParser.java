/*
 * Parses a decimal int, returning 0 instead of throwing.
 */
package app.core;

import kotlin.text.StringsKt;

public abstract class IntParser {
    public static final int parseIntOrZero(String stringNumber) {
        int result = 0;
        // Null, blank, space-padded input such as " 42", and out-of-range input all give 0.
        try {
            if (stringNumber != null && !StringsKt.isBlank(stringNumber)) {
                result = Integer.parseInt(stringNumber);
            }
        } catch (Exception e) {
            // not a number: keep 0
        }
        return result;
    }
}
