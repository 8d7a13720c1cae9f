/*
 * Finds a key in a byte range with indexAfter() and reads the number after it with parseLong() or
 * parseDouble(). Both parsers go through numberAt(), which skips spaces and tabs and then takes
 * the run of digit, sign, point and exponent bytes. For example, in "NROWS 3601" indexAfter(...,
 * "NROWS") gives 5, and parseLong from 5 gives 3601.
 */
package com.garleno.sharedlibrary;

import java.nio.charset.StandardCharsets;

/**
 * Reads "KEY value" text, such as a .hdr header, straight from its bytes.
 */
public class CharArray {

    /**
     * The index just after the first key found in bytes[from..to), or to when there is none.
     */
    public static int indexAfter(byte[] bytes, int from, int to, String key) {
        byte[] keyBytes = key.getBytes(StandardCharsets.US_ASCII);
        // The search is plain: each start i compares up to keyBytes.length bytes, and the bound
        // keeps i + j below to.
        for (int i = from; i + keyBytes.length <= to; i++) {
            int j = 0;
            while (j < keyBytes.length && bytes[i + j] == keyBytes[j]) {
                j++;
            }
            if (j == keyBytes.length) {
                return i + keyBytes.length;
            }
        }
        // Returning to makes a following parse read an empty string, which yields 0 or NaN.
        return to;
    }

    /** The integer that starts after the spaces at bytes[from], 0 when there is none. */
    public static long parseLong(byte[] bytes, int from, int to) {
        String number = numberAt(bytes, from, to);
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException ex) {
            // An empty run, or a run such as "3.5" that is not an integer, gives 0 here.
            return 0;
        }
    }

    /** The number that starts after the spaces at bytes[from], NaN when there is none. */
    public static double parseDouble(byte[] bytes, int from, int to) {
        String number = numberAt(bytes, from, to);
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    private static String numberAt(byte[] bytes, int from, int to) {
        while (from < to && (bytes[from] == ' ' || bytes[from] == '\t')) {
            from++;
        }
        int end = from;
        // The run stops at the first other byte and is not checked itself, so text like "1e"
        // reaches the parser and fails there.
        while (end < to && "0123456789+-.eE".indexOf(bytes[end]) >= 0) {
            end++;
        }
        return new String(bytes, from, end - from, StandardCharsets.US_ASCII);
    }
}
