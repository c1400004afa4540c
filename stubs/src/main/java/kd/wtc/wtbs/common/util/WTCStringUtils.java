// Stand-in of the attendance base module's string helper for running the plug-ins without that module.
package kd.wtc.wtbs.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class WTCStringUtils {

    private WTCStringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String joinOnComma(String... parts) {
        return String.join(",", parts);
    }

    /** Splits on any of the separator characters, leaving out empty parts; null gives null. */
    public static String[] split(String text, String separators) {
        if (text == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (StringTokenizer tokens = new StringTokenizer(text, separators); tokens.hasMoreTokens(); ) {
            parts.add(tokens.nextToken());
        }
        return parts.toArray(new String[0]);
    }
}
