// Stand-in for the monitoring agent: string helpers.
package com.dorratra.util;

public final class StringUtils {

    private StringUtils() {
    }

    /** Replaces every occurrence of find in text. */
    public static String replace(String text, String find, String replacement) {
        return text.replace(find, replacement);
    }
}
