/*
 * Supplies maximum stack sizes for item identifiers from a bundled JSON object that maps each
 * identifier to an integer. The table is read once, when the class is first used.
 */
package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class ItemStackSizes {

    /**
     * A missing or unreadable resource throws during class initialization, so the class then fails
     * to load.
     */
    private static final Map<String, Integer> SIZES = load();

    static int get(final String identifier) {
        // Identifiers missing from the table default to 64.
        return SIZES.getOrDefault(identifier, 64);
    }

    private static Map<String, Integer> load() {
        final String path = "/assets/viabedrock/data/bedrock/item_stack_sizes.json";
        try (final InputStream stream = ItemStackSizes.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing item stack sizes: " + path);
            }
            final Map<String, Integer> sizes = new HashMap<>();
            final JsonObject values = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            for (final var entry : values.entrySet()) {
                // Every value must be a JSON number, since getAsInt rejects objects and arrays.
                sizes.put(entry.getKey(), entry.getValue().getAsInt());
            }
            return Map.copyOf(sizes);
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to load item stack sizes", e);
        }
    }

    private ItemStackSizes() {
    }

}
