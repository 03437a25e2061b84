/*
 * Resolves native item names through alias tables that are read once, at class initialization,
 * from a bundled JSON resource, which must declare format 2 and protocol 2193. A name is first
 * redirected, either by its bare identifier or by an identifier:metadata key. The resulting
 * identifier may then have a callback that picks its final name from the metadata. Callback keys
 * must match the complex-alias keys exactly, so every name that has complex-alias members also has
 * a callback, and the reverse.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BuiltinItemAliases {

    private static final Tables TABLES = load();

    private BuiltinItemAliases() {
    }

    /**
     * Only bare-identifier redirects apply here; identifier:metadata keys are never consulted.
     */
    static boolean hasComplexAlias(final String name) {
        return TABLES.members.containsKey(redirect(name));
    }

    static List<String> members(final String name) {
        return TABLES.members.getOrDefault(redirect(name), List.of());
    }

    /**
     * Bare redirects win over metadata redirects, and Short.MAX_VALUE metadata is looked up as 0.
     * Example: query a at metadata 3 with no bare entry tries the key a:3. If that maps to b and b
     * has no callback, the result is b with metadata 0, while a bare redirect keeps whatever
     * metadata parse yields. A callback on the final identifier replaces the name and sets
     * metadata to 0.
     */
    static NativeItemName rewrite(final NativeItemName query) {
        String redirected = TABLES.redirects.get(query.identifier());
        // True whenever the bare lookup missed, even if the metadata lookup misses too, which is
        // why the final return also checks redirected.
        final boolean metadataRedirect = redirected == null;
        if (metadataRedirect) {
            redirected = TABLES.redirects.get(query.identifier() + ":" + (query.auxiliary() == Short.MAX_VALUE ? 0 : query.auxiliary()));
        }
        final NativeItemName target = redirected != null ? NativeItemName.parse(redirected, query.auxiliary()) : query;

        final Callback callback = TABLES.callbacks.get(target.identifier());
        if (callback != null) {
            return new NativeItemName(callback.target(target.auxiliary()), 0);
        }
        return redirected != null && metadataRedirect ? new NativeItemName(target.identifier(), 0) : target;
    }

    /**
     * False when an identifier has only identifier:metadata redirects or when its target carries a
     * callback. The prefix check scans every redirect key.
     */
    static boolean metadataIndependent(final String identifier) {
        final String redirected = TABLES.redirects.get(identifier);
        if (redirected == null && TABLES.redirects.keySet().stream().anyMatch(key -> key.startsWith(identifier + ":"))) {
            return false;
        }
        final NativeItemName target = redirected != null ? NativeItemName.parse(redirected, 0) : new NativeItemName(identifier, 0);
        return !TABLES.callbacks.containsKey(target.identifier());
    }

    private static String redirect(final String name) {
        return TABLES.redirects.getOrDefault(name, name);
    }

    private static Tables load() {
        final String path = "/assets/viabedrock/data/bedrock/item_aliases.json";
        try (final InputStream stream = BuiltinItemAliases.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing native item alias definitions");
            }
            final JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("format").getAsInt() != 2 || data.get("protocol").getAsInt() != 2193) {
                throw new IllegalStateException("Item alias definitions do not match the target protocol");
            }

            final Map<String, String> redirects = new HashMap<>();
            data.getAsJsonObject("redirects").entrySet().forEach(entry -> redirects.put(entry.getKey(), entry.getValue().getAsString()));

            final Map<String, List<String>> members = new HashMap<>();
            data.getAsJsonObject("complexAliases").entrySet().forEach(entry -> members.put(
                    entry.getKey(),
                    entry.getValue().getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList()
            ));

            final Map<String, Callback> callbacks = new HashMap<>();
            data.getAsJsonObject("callbacks").entrySet().forEach(entry -> {
                final JsonObject value = entry.getValue().getAsJsonObject();
                final Kind kind = Kind.valueOf(value.get("kind").getAsString().toUpperCase(Locale.ROOT));
                // MEMBERS callbacks reuse the complexAliases list under the same key instead of
                // their own "values". An empty values list is accepted for the other kinds, so
                // every lookup then yields the fallback.
                final List<String> values = kind == Kind.MEMBERS ? members.get(entry.getKey()) : value.getAsJsonArray("values").asList().stream()
                        .map(JsonElement::getAsString).toList();
                // A MEMBERS list needs at least one entry because its first element becomes the
                // fallback.
                if (values == null || kind == Kind.MEMBERS && values.isEmpty()) {
                    throw new IllegalStateException("Missing native alias callback values");
                }
                final String fallback = kind == Kind.MEMBERS ? values.getFirst() : value.get("fallback").getAsString();
                // Other kinds store 0. The limit is compared against the metadata's low byte,
                // hence the 0 to 255 range.
                final int guardLimit = kind == Kind.GUARDED_WORD || kind == Kind.SIGNED_REMAINDER ? value.get("guardLimit").getAsInt() : 0;
                if (guardLimit < 0 || guardLimit > 255) {
                    throw new IllegalStateException("Native alias callback guard exceeds its byte field");
                }
                callbacks.put(entry.getKey(), new Callback(kind, values, fallback, guardLimit));
            });

            // The callback and complexAliases key sets must be identical, and no redirect may
            // target an empty string.
            if (!callbacks.keySet().equals(members.keySet()) || redirects.values().stream().anyMatch(String::isEmpty)) {
                throw new IllegalStateException("Incomplete native item alias callbacks");
            }
            return new Tables(Map.copyOf(redirects), Map.copyOf(members), Map.copyOf(callbacks));
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to load native item alias definitions", e);
        }
    }

    private enum Kind {MEMBERS, WORD, GUARDED_WORD, SIGNED_REMAINDER}

    private record Callback(Kind kind, List<String> values, String fallback, int guardLimit) {
        /**
         * Metadata is cut to a signed 16-bit value and then to its low byte. Any index outside
         * values, including a negative one, yields fallback. Example for WORD: metadata 65538
         * narrows to 2 and selects values[2], while metadata -1 selects fallback.
         */
        private String target(final int auxiliary) {
            final short narrowed = (short) auxiliary;
            final int lowByte = narrowed & 0xff;
            final int index = switch (this.kind) {
                case MEMBERS, WORD -> narrowed;
                // Example with guardLimit 4: 0x0105 has low byte 5, so index 261 is used. 0x0102
                // is at least 256 with low byte 2 under the limit, so it throws.
                case GUARDED_WORD -> {
                    if ((narrowed & 0xffff) < 256 || lowByte >= this.guardLimit) {
                        yield narrowed;
                    }
                    throw new IllegalArgumentException("Metadata indexes outside native alias storage");
                }
                // The index is always the low byte. -256 (0xFF00) has remainder 0 and yields index
                // 0. -255 has low byte 1 and remainder -3, so it throws whenever guardLimit
                // exceeds 1.
                case SIGNED_REMAINDER -> {
                    if (narrowed < 0 && lowByte < this.guardLimit) {
                        if (narrowed % 4 < 0) throw new IllegalArgumentException("Metadata indexes outside native alias storage");
                        yield lowByte;
                    }
                    yield lowByte;
                }
            };
            return index >= 0 && index < this.values.size() ? this.values.get(index) : this.fallback;
        }
    }

    private record Tables(Map<String, String> redirects, Map<String, List<String>> members, Map<String, Callback> callbacks) {
    }
}
