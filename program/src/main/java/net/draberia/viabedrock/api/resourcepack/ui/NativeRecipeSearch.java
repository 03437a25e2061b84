/*
 * Decides whether a recipe's name or label contains a search query, working on UTF-8 bytes. The
 * query is normalized once at construction, and each candidate is normalized on every call, after
 * section-sign formatting codes are optionally removed. The mode decides whether the primary name
 * is stripped of formatting and whether a word-prefix check follows the substring check.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

public final class NativeRecipeSearch {
    private final byte[] query;
    private final Mode mode;

    public NativeRecipeSearch(final String query, final Mode mode) {
        this(query.getBytes(StandardCharsets.UTF_8), mode);
    }

    public NativeRecipeSearch(final byte[] query, final Mode mode) {
        this.query = NativeSearchNormalization.normalize(Objects.requireNonNull(query));
        this.mode = Objects.requireNonNull(mode);
    }

    public boolean matches(final Supplier<byte[]> primaryName, final Supplier<byte[]> secondaryLabel) {
        // An empty normalized query matches everything without calling either supplier, and the
        // secondary label is fetched only when the primary name fails.
        return this.query.length == 0
                || this.matchesName(this.mode == Mode.COOKING ? primaryName.get() : stripFormatting(primaryName.get()))
                || this.matchesName(stripFormatting(secondaryLabel.get()));
    }

    // Removes UTF-8 encoded section sign formatting codes (0-9, a-w)
    public static byte[] stripFormatting(final byte[] input) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream(input.length);
        // State 0 copies bytes, state 1 holds back a 0xC2 lead byte, and state 2 has seen 0xC2
        // 0xA7, the UTF-8 form of the section sign.
        int state = 0;

        for (final byte part : input) {
            final int value = Byte.toUnsignedInt(part);
            if (state == 0) {
                if (value == 0xc2) {
                    state = 1;
                } else {
                    output.write(value);
                }
            } else if (state == 1) {
                if (value == '§') {
                    state = 2;
                } else {
                    output.write(0xc2);
                    output.write(value);
                    state = 0;
                }
            } else {
                // Only lowercase codes are removed: "§aIron" becomes "Iron", while "§A" or "§z"
                // keep all three bytes.
                final boolean control = value >= '0' && value <= '9' || value >= 'a' && value <= 'w';
                if (!control) {
                    output.write(0xc2);
                    output.write('§');
                    output.write(value);
                }
                state = 0;
            }
        }

        return output.toByteArray();
    }

    private boolean matchesName(final byte[] name) {
        final byte[] text = NativeSearchNormalization.normalize(name);
        if (!this.contains(text)) {
            return false;
        }
        if (this.mode != Mode.PLAYER_WORD_PREFIX) {
            return true;
        }
        // Word-prefix mode also needs some space-separated query token to start some token of the
        // text; if normalization leaves them unchanged, query "on ing" and text "iron ingot" pass
        // the substring check, and "ing" starts "ingot", so this returns true.
        int queryEnd;
        for (int queryStart = 0; queryStart < this.query.length; queryStart = queryEnd + 1) {
            queryEnd = tokenEnd(this.query, queryStart);
            final int queryLength = queryEnd - queryStart;
            int textEnd;
            for (int textStart = 0; textStart < text.length; textStart = textEnd + 1) {
                textEnd = tokenEnd(text, textStart);
                if (queryLength <= textEnd - textStart
                        && Arrays.equals(this.query, queryStart, queryEnd, text, textStart, textStart + queryLength)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int tokenEnd(final byte[] text, int start) {
        while (start < text.length && text[start] != ' ') {
            start++;
        }
        return start;
    }

    private boolean contains(final byte[] text) {
        // When the query is longer than the text the loop never runs, so the result is false.
        for (int index = 0; index <= text.length - this.query.length; index++) {
            if (Arrays.equals(this.query, 0, this.query.length, text, index, index + this.query.length)) {
                return true;
            }
        }
        return false;
    }

    public enum Mode {
        COOKING,
        PLAYER_SUBSTRING,
        PLAYER_WORD_PREFIX
    }
}
