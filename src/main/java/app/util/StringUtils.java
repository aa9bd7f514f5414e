/*
 * Holds a null-or-whitespace test and a pattern that captures the shortest text inside ${...}.
 */
package app.util;

import java.util.regex.Pattern;

public class StringUtils {
    private static final Pattern EXPANSION_BRACE_NAMING_PATTERN = Pattern.compile("\\$\\{(.*?)\\}");

    public static boolean isBlank(String s) {
        // trim strips leading and trailing characters up to space, so "  \t" counts as blank.
        return s == null || s.trim().isEmpty();
    }

}
