/*
 * Helpers that layers use to read their expanded property text as numbers or booleans, built on
 * ExpressionEvaluator.
 */
package app.watchface;

import java.util.regex.Pattern;

/**
 * Turns a layer property's tag-expanded text into a number or a boolean.
 */
public final class ValueConverter {

    /**
     * Used with find(), so any one of these tokens anywhere marks the text as boolean. Examples
     * are "3 > 2" and "!x".
     */
    private static final Pattern BOOLEAN_TEXT = Pattern.compile("[<>=!]|&&|\\|\\||true|false");

    private ValueConverter() {
    }

    /** Trims the expanded text; null gives "". */
    public static String normalize(String text) {
        return text == null ? "" : text.trim();
    }

    /** Evaluates the text as a number or expression; throws IllegalArgumentException if invalid. */
    public static Double parseNumber(String text) {
        return ExpressionEvaluator.evaluate(text);
    }

    /** True when the text is a comparison or logic expression, or true/false. */
    public static boolean isBooleanText(String text) {
        return BOOLEAN_TEXT.matcher(text).find();
    }

    public static Boolean toBoolean(Double value) {
        // Unboxes the value, so any nonzero value, including NaN, gives true.
        return value != 0;
    }
}
