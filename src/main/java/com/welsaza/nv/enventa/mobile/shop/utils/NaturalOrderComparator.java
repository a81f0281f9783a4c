package com.welsaza.nv.enventa.mobile.shop.utils;

import java.util.Comparator;

/**
 * Orders strings the way people read them: letters without regard to case, and runs of digits by
 * their number, so "2" comes before "10" and "a2" before "A10".
 */
public final class NaturalOrderComparator {

    public static final Comparator<String> CASEINSENSITIVE_NUMERICAL_ORDER = new Comparator<String>() {

        @Override
        public int compare(String a, String b) {
            final int lengthA = a.length();
            final int lengthB = b.length();
            int i = 0;
            int j = 0;
            while (i < lengthA && j < lengthB) {
                final char ca = a.charAt(i);
                final char cb = b.charAt(j);
                if (isDigit(ca) && isDigit(cb)) {
                    int endA = i;
                    while (endA < lengthA && isDigit(a.charAt(endA))) endA++;
                    int endB = j;
                    while (endB < lengthB && isDigit(b.charAt(endB))) endB++;
                    // Leading zeros are skipped, so the longer run is the larger number, and runs
                    // of the same length compare digit by digit.
                    while (i < endA - 1 && a.charAt(i) == '0') i++;
                    while (j < endB - 1 && b.charAt(j) == '0') j++;
                    int result = (endA - i) - (endB - j);
                    if (result == 0) {
                        result = a.substring(i, endA).compareTo(b.substring(j, endB));
                    }
                    if (result != 0) {
                        return result;
                    }
                    i = endA;
                    j = endB;
                } else {
                    final int result = Character.toLowerCase(ca) - Character.toLowerCase(cb);
                    if (result != 0) {
                        return result;
                    }
                    i++;
                    j++;
                }
            }
            // One string is a prefix of the other: the shorter rest comes first.
            return (lengthA - i) - (lengthB - j);
        }
    };

    private NaturalOrderComparator() {
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
