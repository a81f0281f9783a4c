/*
 * Returns the input as a span-marked copy in one left-to-right pass: property names are bolded,
 * quoted values green and unquoted values blue. Two flags record whether the next token is a name
 * or a value. A stack of open brackets tells arrays, where every element is a value, from objects.
 * Whitespace is skipped, strings are jumped over whole, and an unterminated string ends the pass.
 */
package com.welsaza.nv.enventa.mobile.shop.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

/**
 * A simple utility class to color syntax of JSON input to the TextView
 */
public final class JsonFormatter {

    private static final int BLUE = 0xff0026ff;
    private static final int GREEN = 0xff007f0e;

    private static final String TAG = "JsonFormatter";

    private JsonFormatter() { /* Deny all */ }

    public static CharSequence format(String json) {
        Log.v(TAG, "start");

        boolean isPropertyName = false;
        boolean isPropertyValue = false;
        // The brackets still open; inside an array every element is a value.
        final StringBuilder open = new StringBuilder();

        SpannableString formatted = new SpannableString(json);
        final int length = json.length();

        for (int index = 0; index < length; index++) {
            final char c = json.charAt(index);

            switch (c) {

                case ' ':
                case '\t':
                case '\n':
                    continue;

                case '"': {
                    // The search runs on json, and the spans go on formatted, which shares the
                    // same indices. A backslash escapes the character after it.
                    int end = index + 1;
                    while (end < length && json.charAt(end) != c) end += json.charAt(end) == '\\' ? 2 : 1;
                    if (end >= length) end = -1;

                    // Unterminated string: nothing more to format
                    if (end < 0) {
                        // This break leaves the switch and reaches the loop's final break, which
                        // ends the scan.
                        break;
                    }

                    if (isPropertyName) {

                        // The bold span runs from the opening quote up to, not including, the
                        // closing one; the green span below includes it.
                        highlight(formatted, index, end);
                        isPropertyName = false;

                    } else if (isPropertyValue) {

                        colorize(formatted, index, end + 1, GREEN);
                        isPropertyValue = false;
                    }

                    // The loop's increment then moves past the closing quote.
                    index = end;
                    continue;
                }

                case ',':
                case ':':
                case '[':
                case '{': {
                    if (c == '[' || c == '{') open.append(c);
                    // In an object a name follows after ',' or '{', a value after ':'; in an
                    // array a value follows
                    final boolean inArray = open.length() > 0 && open.charAt(open.length() - 1) == '[';
                    // Example: in {"a":1} the '{' expects a name and ':' a value; in [1,2] both
                    // '[' and ',' expect a value.
                    isPropertyName = !inArray && (c != ':');
                    isPropertyValue = !isPropertyName;
                    continue;
                }

                case ']':
                case '}': {
                    // Pops the innermost open bracket; a closer on an empty stack is ignored.
                    if (open.length() > 0) open.setLength(open.length() - 1);
                    continue;
                }

                default: {
                    if (isPropertyValue) {

                        // An unquoted value runs to the next ',', '}' or ']', so trailing spaces
                        // are colored too: in {"n": 42 } the span covers "42 ".
                        final int end = findFirst(json, index, ',', '}', ']');

                        // With no delimiter found (-1), nothing is colored and the flag stays set,
                        // so the scan goes on character by character.
                        if (end > 0) {
                            colorize(formatted, index, end, BLUE);
                            // Setting index one short lets the increment land on the delimiter, so
                            // the switch still handles it.
                            index = end - 1;
                            isPropertyValue = false;
                        }
                    }
                    continue;
                }
            }

            // Reached only from the unterminated-string break; every other case continues.
            break;
        }

        Log.v(TAG, "stop");
        return formatted;
    }

    private static void highlight(Spannable formatted, int index, int end) {
        formatted.setSpan(
                new StyleSpan(Typeface.BOLD),
                index, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void colorize(Spannable formatted, int index, int end, int color) {
        formatted.setSpan(
                new ForegroundColorSpan(color),
                index, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    /**
     * Returns the index of the first character at or after begin that matches any of chars, or -1.
     */
    private static int findFirst(CharSequence s, int begin, char... chars) {
        final int length = s.length();

        for (; begin < length; begin++) {
            for (final char c : chars) {
                if (c == s.charAt(begin)) {
                    return begin;
                }
            }
        }
        return -1;
    }
}
