package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fonts that packs ship under font/ as TrueType or OpenType files. A label's font_type names
 * one by its file name without the extension; the screen gets the font's id and its line height
 * in em.
 */
final class UiFonts {

    private final Map<String, byte[]> resources = new LinkedHashMap<>();
    private final Map<String, String> ids = new LinkedHashMap<>();
    private final Map<String, Double> lineHeights = new LinkedHashMap<>();

    /**
     * Later layers replace a font of the same name. A file whose metrics can't be read still gets
     * an id, only no line height.
     */
    void load(final Map<String, byte[]> files) {
        files.forEach((path, bytes) -> {
            if (!path.startsWith("font/") || !path.matches(".*\\.(ttf|otf)") || !JsonUiProgram.safePath(path)) return;
            final String name = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
            this.resources.put(path, bytes);
            this.ids.put(name, fontId(name));
            final Double lineHeight = lineHeight(bytes);
            if (lineHeight == null) this.lineHeights.remove(name);
            else this.lineHeights.put(name, lineHeight);
        });
    }

    Map<String, byte[]> resources() {
        return Collections.unmodifiableMap(this.resources);
    }

    Map<String, String> ids() {
        return Collections.unmodifiableMap(this.ids);
    }

    Map<String, Double> lineHeights() {
        return Collections.unmodifiableMap(this.lineHeights);
    }

    String id(final String fontType) {
        return this.ids.get(fontType);
    }

    Double lineHeight(final String fontType) {
        return this.lineHeights.get(fontType);
    }

    /**
     * Ids must be resource locations and line heights positive numbers; anything else rejects the
     * program.
     */
    void importIds(final JsonObject ids) {
        ids.entrySet().forEach(entry -> {
            if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsString().matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("Invalid UI font id");
            }
            this.ids.put(entry.getKey(), entry.getValue().getAsString());
        });
    }

    void importLineHeights(final JsonObject lineHeights) {
        lineHeights.entrySet().forEach(entry -> {
            final JsonElement value = entry.getValue();
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber() || !(value.getAsDouble() > 0) || Double.isInfinite(value.getAsDouble())) {
                throw new IllegalArgumentException("Invalid UI font line height");
            }
            this.lineHeights.put(entry.getKey(), value.getAsDouble());
        });
    }

    private static String fontId(final String name) {
        try {
            return "viabedrock:font/server_ui/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * (ascender - descender + line gap) / units per em, from the font's head and hhea tables; null
     * when the file has no readable tables.
     */
    private static Double lineHeight(final byte[] bytes) {
        try {
            final ByteBuffer font = ByteBuffer.wrap(bytes);
            int head = -1, hhea = -1;
            for (int table = 0; table < font.getShort(4); table++) {
                final int record = 12 + table * 16;
                final String tag = new String(bytes, record, 4, StandardCharsets.US_ASCII);
                if (tag.equals("head")) head = font.getInt(record + 8);
                if (tag.equals("hhea")) hhea = font.getInt(record + 8);
            }
            if (head < 0 || hhea < 0) return null;
            final int unitsPerEm = Short.toUnsignedInt(font.getShort(head + 18));
            final int height = font.getShort(hhea + 4) - font.getShort(hhea + 6) + font.getShort(hhea + 8);
            return unitsPerEm == 0 || height <= 0 ? null : (double) height / unitsPerEm;
        } catch (final IndexOutOfBoundsException truncated) {
            return null;
        }
    }
}
