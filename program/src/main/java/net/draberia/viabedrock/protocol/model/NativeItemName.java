/*
 * Parses item names such as stone:5 or minecraft:stone:3 into a lowercase namespaced identifier
 * plus an auxiliary value, and holds that pair. parse splits on colons, uses numericSuffix to
 * decide whether the second part is metadata or a name, and reads metadata through metadata(),
 * keeping the given auxiliary when none can be read.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.Objects;

public record NativeItemName(String identifier, int auxiliary) {

    public NativeItemName {
        Objects.requireNonNull(identifier);
    }

    public static NativeItemName parse(final String input, final int auxiliary) {
        // Empty input gives null.
        if (input.isEmpty()) {
            return null;
        }

        final String[] parts = input.split(":", -1);
        // The -1 limit keeps a trailing empty part, which the count then skips, so stone: counts
        // as one part.
        final int count = parts.length - (parts[parts.length - 1].isEmpty() ? 1 : 0);
        // All digits after the first colon means name:metadata, so stone:5 becomes minecraft:stone
        // with auxiliary 5.
        final boolean numeric = count >= 2 && numericSuffix(input.substring(input.indexOf(':') + 1));
        final String namespace = count >= 2 && !numeric ? lowercase(parts[0]) : "minecraft";
        String name = lowercase(parts[count >= 2 && !numeric ? 1 : 0]);
        final Integer parsed = numeric ? metadata(parts[1]) : count >= 3 ? metadata(parts[2]) : null;
        // Checked after lowercasing, so TILE.stone also becomes minecraft:stone.
        if (name.startsWith("tile.")) {
            name = name.substring(5);
        }

        return new NativeItemName(namespace + ':' + name, parsed != null ? parsed : auxiliary);
    }

    private static boolean numericSuffix(final String value) {
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\0') {
                // A NUL character ends the scan.
                return true;
            }
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes leading whitespace, an optional sign and digits, ignoring what follows, so 12abc gives
     * 12; values above 255, negatives other than -0, and no digits give null.
     */
    private static Integer metadata(final String value) {
        int index = 0;
        while (index < value.length() && whitespace(value.charAt(index))) {
            index++;
        }
        final boolean negative = index < value.length() && value.charAt(index) == '-';
        if (index < value.length() && (value.charAt(index) == '+' || negative)) {
            index++;
        }

        final int digitsStart = index;
        int result = 0;
        for (; index < value.length() && value.charAt(index) >= '0' && value.charAt(index) <= '9'; index++) {
            result = result * 10 + (value.charAt(index) - '0');
            if (result > Byte.MAX_VALUE - Byte.MIN_VALUE) {
                return null;
            }
        }
        return index != digitsStart && (!negative || result == 0) ? result : null;
    }

    private static boolean whitespace(final char value) {
        // Space plus the control characters from tab to carriage return.
        return value == ' ' || value >= '\t' && value <= '\r';
    }

    private static String lowercase(final String value) {
        // Only ASCII A to Z change, so the result never depends on the default locale.
        final StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            result.append(ch >= 'A' && ch <= 'Z' ? (char) (ch + ('a' - 'A')) : ch);
        }
        return result.toString();
    }

}
