// Stand-in for com.altetra.cxensesdk.Preconditions of the Altetra analytics SDK (not served by any
// registry): the argument checks its mappers call. Each returns the value it checked and throws
// IllegalArgumentException when the value fails the check.
package com.altetra.cxensesdk;

import java.util.regex.Pattern;

final class Preconditions {
    private Preconditions() {
    }

    /** The value must be present. */
    static Integer checkInteger(Integer value) {
        if (value == null) {
            throw new IllegalArgumentException("Integer value must not be null");
        }
        return value;
    }

    /** The value must be present and not negative. */
    static Integer checkIntegerValue(Integer value) {
        if (checkInteger(value) < 0) {
            throw new IllegalArgumentException("Integer value must not be negative: " + value);
        }
        return value;
    }

    /** The string must be present and not empty. */
    static String checkString(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("String must not be null or empty");
        }
        return value;
    }

    /** The string must match the regular expression pattern as a whole. */
    static String checkStringAgainst(String pattern, String value) {
        if (value == null || !Pattern.matches(pattern, value)) {
            throw new IllegalArgumentException("String '" + value + "' does not match " + pattern);
        }
        return value;
    }

    /** The string must be present and at most maxLength characters long. */
    static String checkLimitedString(int maxLength, String value) {
        if (value == null || value.length() > maxLength) {
            throw new IllegalArgumentException("String must not be null or longer than " + maxLength + ": " + value);
        }
        return value;
    }

    /** The string at the given index of a list must be present and not empty. */
    static String checkIndexedString(int index, String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("String at index " + index + " must not be null or empty");
        }
        return value;
    }
}
