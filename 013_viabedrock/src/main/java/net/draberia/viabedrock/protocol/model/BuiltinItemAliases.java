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

/**
 * The tables load once during class initialization. A missing or inconsistent resource throws
 * there and surfaces as ExceptionInInitializerError on first use.
 */
final class BuiltinItemAliases {
    private static final Tables TABLES = load();

    private BuiltinItemAliases() {
    }

    static boolean hasComplexAlias(final String identifier) {
        // Identifiers pass through redirects first; identifiers with no redirect are looked up as
        // given.
        return TABLES.members.containsKey(redirect(identifier));
    }

    static List<String> members(final String identifier) {
        return TABLES.members.getOrDefault(redirect(identifier), List.of());
    }

    /**
     * A redirect on the bare identifier keeps the input auxiliary. A redirect keyed by
     * "identifier:auxiliary", or any callback, resets it to 0. With neither, the input comes back
     * unchanged.
     */
    static NativeItemName rewrite(final NativeItemName input) {
        String identifier = TABLES.redirects.get(input.identifier());
        final boolean identityRedirect = identifier == null;
        if (identityRedirect) {
            // An auxiliary of Short.MAX_VALUE is looked up under suffix 0.
            identifier = TABLES.redirects.get(input.identifier() + ":" + (input.auxiliary() == Short.MAX_VALUE ? 0 : input.auxiliary()));
        }

        final NativeItemName redirected = identifier == null ? input : NativeItemName.parse(identifier, input.auxiliary());
        final Callback callback = TABLES.callbacks.get(redirected.identifier());
        if (callback != null) {
            return new NativeItemName(callback.target(redirected.auxiliary()), 0);
        }
        if (identifier == null || !identityRedirect) {
            return redirected;
        }
        return new NativeItemName(redirected.identifier(), 0);
    }

    private static String redirect(final String identifier) {
        return TABLES.redirects.getOrDefault(identifier, identifier);
    }

    private static Tables load() {
        final String path = "/assets/viabedrock/data/bedrock/item_aliases.json";
        try (final InputStream input = BuiltinItemAliases.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalStateException("Missing native item alias definitions");
            }
            final JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("format").getAsInt() != 2 || root.get("protocol").getAsInt() != 2193) {
                throw new IllegalStateException("Item alias definitions do not match the target protocol");
            }

            final Map<String, String> redirects = new HashMap<>();
            root.getAsJsonObject("redirects").entrySet().forEach(entry ->
                redirects.put(entry.getKey(), entry.getValue().getAsString())
            );
            final Map<String, List<String>> members = new HashMap<>();
            root.getAsJsonObject("complexAliases").entrySet().forEach(entry ->
                members.put(entry.getKey(), entry.getValue().getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList())
            );
            final Map<String, Callback> callbacks = new HashMap<>();
            root.getAsJsonObject("callbacks").entrySet().forEach(entry -> {
                final JsonObject object = entry.getValue().getAsJsonObject();
                final Kind kind = Kind.valueOf(object.get("kind").getAsString().toUpperCase(Locale.ROOT));
                // MEMBERS callbacks take their targets from the complexAliases entry with the same
                // key and fall back to its first member. Other kinds carry their own values and
                // fallback. An empty values list is accepted for those kinds, so every lookup then
                // yields the fallback.
                final List<String> targets = kind == Kind.MEMBERS ? members.get(entry.getKey())
                    : object.getAsJsonArray("values").asList().stream().map(JsonElement::getAsString).toList();
                if (targets == null || targets.isEmpty() && kind == Kind.MEMBERS) {
                    throw new IllegalStateException("Missing native alias callback values");
                }
                final String fallback = kind == Kind.MEMBERS ? targets.get(0) : object.get("fallback").getAsString();
                // guardLimit is compared against the auxiliary's low byte, so it must lie in
                // 0..255.
                final int limit = kind == Kind.GUARDED_WORD || kind == Kind.SIGNED_REMAINDER ? object.get("guardLimit").getAsInt() : 0;
                if (limit < 0 || limit > 0xFF) {
                    throw new IllegalStateException("Native alias callback guard exceeds its byte field");
                }
                callbacks.put(entry.getKey(), new Callback(kind, targets, fallback, limit));
            });

            // Every complex alias needs a callback and every callback a complex alias. No redirect
            // may target an empty string.
            if (!callbacks.keySet().equals(members.keySet()) || redirects.values().stream().anyMatch(String::isEmpty)) {
                throw new IllegalStateException("Incomplete native item alias callbacks");
            }
            return new Tables(Map.copyOf(redirects), Map.copyOf(members), Map.copyOf(callbacks));
        } catch (final IOException error) {
            throw new IllegalStateException("Failed to load native item alias definitions", error);
        }
    }

    private enum Kind {
        MEMBERS,
        WORD,
        GUARDED_WORD,
        SIGNED_REMAINDER
    }

    private record Callback(Kind kind, List<String> values, String fallback, int guardLimit) {
        private String target(final int input) {
            final int stored;
            // The input is truncated to 16 bits, e.g. 65535 becomes -1 with low byte 255.
            final short auxiliary = (short) input;
            final int low = auxiliary & 0xFF;
            switch (this.kind) {
                case MEMBERS:
                case WORD:
                    stored = auxiliary;
                    break;
                case GUARDED_WORD:
                    // Rejects unsigned values of 256 or more whose low byte is below guardLimit.
                    // With guardLimit 4, 0x0102 throws, while 0x0105 passes and indexes 261.
                    if ((auxiliary & 0xFFFF) >= 0x100 && low < this.guardLimit) {
                        throw new IllegalArgumentException("Metadata indexes outside native alias storage");
                    }
                    stored = auxiliary;
                    break;
                case SIGNED_REMAINDER:
                    // Rejects negative values that are not multiples of 4 and have a low byte
                    // below guardLimit. Java's remainder keeps the sign, e.g. -255 (low byte 1)
                    // gives -3. Accepted values index by low byte only, e.g. -3 indexes 253.
                    if (auxiliary < 0 && low < this.guardLimit && auxiliary % 4 < 0) {
                        throw new IllegalArgumentException("Metadata indexes outside native alias storage");
                    }
                    stored = low;
                    break;
                default:
                    throw new MatchException(null, null);
            }
            // Negative or out-of-range indexes, such as a negative WORD value, yield the fallback.
            return stored >= 0 && stored < this.values.size() ? this.values.get(stored) : this.fallback;
        }
    }

    private record Tables(Map<String, String> redirects, Map<String, List<String>> members, Map<String, Callback> callbacks) {
    }
}
