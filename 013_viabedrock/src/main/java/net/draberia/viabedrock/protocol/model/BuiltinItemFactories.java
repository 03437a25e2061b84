/*
 * Builds, once per class load, an immutable table from item identifier to its built-in definition
 * by reading a bundled JSON resource. `load` first checks the resource's format and protocol
 * numbers. It then merges several name sections into one lookup and turns the cooking lists into
 * sets. Finally it walks the factory entries, building one stacking object per entry and one
 * `Definition` per identifier in it. `get` is the only way in, and all state is the final map
 * built during static initialisation.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

final class BuiltinItemFactories {
    /**
     * Filled during class initialisation, so an `IllegalStateException` from `load` surfaces as
     * `ExceptionInInitializerError` the first time the class is used, and no lookup can succeed
     * afterwards.
     */
    private static final Map<String, Definition> FACTORIES = load();

    /**
     * Identifiers listed in the same factory entry share one version, one stacking instance and
     * one creative category. Description, name and cooking traits are resolved per identifier.
     */
    record Definition(
        ItemVersion version,
        ItemStackingProperties stacking,
        String componentDescription,
        BuiltinItemName ordinaryName,
        int creativeCategory,
        ItemCookingProperties cooking
    ) {
    }

    private BuiltinItemFactories() {
    }

    /**
     * Returns null for an identifier that no factory entry lists.
     */
    static Definition get(final String identifier) {
        return FACTORIES.get(identifier);
    }

    private static Map<String, Definition> load() {
        final String path = "/assets/viabedrock/data/bedrock/item_factories.json";
        try (final InputStream input = BuiltinItemFactories.class.getResourceAsStream(path)) {
            if (input == null) throw new IllegalStateException("Missing native item factories");
            final JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            // A resource that declares any format other than 1 or any protocol other than 2193
            // aborts the load instead of yielding definitions for the wrong layout.
            if (root.get("format").getAsInt() != 1 || root.get("protocol").getAsInt() != 2193) {
                throw new IllegalStateException("Native item factories do not match the target protocol");
            }
            final JsonObject componentDescriptions = root.getAsJsonObject("componentDescriptions");
            final JsonObject ordinaryNames = root.getAsJsonObject("ordinaryNames");
            // Every name section writes into this one map, and `put` replaces earlier values. An
            // identifier listed in several sections keeps the entry from the section read last, in
            // the order ordinary, descriptor, block, potion, arrow, compound.
            final Map<String, BuiltinItemName> names = new HashMap<>();
            ordinaryNames.entrySet().forEach(entry -> names.put(entry.getKey(), new BuiltinItemName.Fixed(entry.getValue().getAsString())));
            root.getAsJsonObject("descriptorNames").entrySet().forEach(entry -> {
                final JsonObject definition = entry.getValue().getAsJsonObject();
                names.put(entry.getKey(), new BuiltinItemName.Descriptor(
                    BuiltinItemName.Kind.valueOf(definition.get("kind").getAsString()),
                    definition.get("description").getAsString(),
                    definition.get("variant").getAsInt()));
            });
            root.getAsJsonObject("blockNames").entrySet().forEach(entry -> {
                final JsonObject definition = entry.getValue().getAsJsonObject();
                // Description and fallback are optional and become null when their keys are
                // absent.
                names.put(entry.getKey(), new BuiltinItemName.Block(
                    BuiltinItemName.BlockKind.valueOf(definition.get("kind").getAsString()),
                    definition.get("block").getAsString(),
                    definition.has("description") ? definition.get("description").getAsString() : null,
                    definition.has("fallback") ? definition.get("fallback").getAsString() : null));
            });
            root.getAsJsonObject("potionNames").entrySet().forEach(entry ->
                names.put(entry.getKey(), new BuiltinItemName.Potion(entry.getValue().getAsInt())));
            root.getAsJsonObject("arrowNames").entrySet().forEach(entry ->
                names.put(entry.getKey(), new BuiltinItemName.Arrow(entry.getValue().getAsString())));
            root.getAsJsonArray("compoundNames").forEach(value -> names.put(value.getAsString(), new BuiltinItemName.Compound()));
            final JsonObject cooking = root.getAsJsonObject("cooking");
            // Each trait list is rejected if it repeats a value. Below, the lists are only tested
            // for membership.
            final Set<String> cookedItems = identifiers(cooking.getAsJsonArray("food"));
            final Set<String> cookedBlocks = identifiers(cooking.getAsJsonArray("blocks"));
            final Set<String> replacementBlockItems = identifiers(cooking.getAsJsonArray("replacementBlockItems"));
            final JsonObject canonicalBlocks = cooking.getAsJsonObject("blockAliases");

            final Map<String, Definition> result = new HashMap<>();
            for (final JsonElement value : root.getAsJsonArray("factories")) {
                final JsonObject object = value.getAsJsonObject();
                final ItemVersion version = ItemVersion.getByValue(object.get("version").getAsInt());
                final int maximum = object.get("maximum").getAsInt();
                final boolean stackedByData = object.get("stackedByData").getAsBoolean();
                // The version decides the stacking model. A data-driven entry needs `damageable`
                // and passes null as its second argument. A legacy entry needs `maximumDamage`,
                // with `fixedMaximum` null and `forcedSubtype` false when those keys are missing.
                // Any other version aborts the load.
                final ItemStackingProperties stacking = switch (version) {
                    case DataDriven -> new ComponentItemStackingProperties(
                        maximum,
                        null,
                        stackedByData,
                        object.get("damageable").getAsBoolean()
                    );
                    case Legacy -> new LegacyItemStackingProperties(
                        maximum,
                        stackedByData,
                        object.get("maximumDamage").getAsShort(),
                        object.has("fixedMaximum") ? object.get("fixedMaximum").getAsInt() : null,
                        object.has("forcedSubtype") && object.get("forcedSubtype").getAsBoolean()
                    );
                    default -> throw new IllegalStateException("Invalid native item factory version");
                };
                for (final JsonElement name : object.getAsJsonArray("identifiers")) {
                    final String identifier = name.getAsString();
                    final String componentDescription = componentDescriptions.has(identifier)
                        ? componentDescriptions.get(identifier).getAsString()
                        : null;
                    // An identifier in the blocks list is its own cooking block; otherwise the
                    // alias table supplies one, else null. For example, if "x" is not a block but
                    // the aliases map "x" to "y", the block is "y".
                    final String block = cookedBlocks.contains(identifier)
                        ? identifier
                        : canonicalBlocks.has(identifier) ? canonicalBlocks.get(identifier).getAsString() : null;
                    final ItemCookingProperties cookingTraits = new ItemCookingProperties(
                        cookedItems.contains(identifier),
                        block,
                        replacementBlockItems.contains(identifier)
                    );
                    // A non-null result means the identifier was already stored by an earlier
                    // factory entry or earlier in this one, which aborts the whole load. The name
                    // may be null when no section lists the identifier.
                    if (result.putIfAbsent(identifier, new Definition(
                        version,
                        stacking,
                        componentDescription,
                        names.get(identifier),
                        object.get("creativeCategory").getAsInt(),
                        cookingTraits
                    )) != null) {
                        throw new IllegalStateException("Duplicate native item factory: " + identifier);
                    }
                }
            }
            return Map.copyOf(result);
        } catch (final IOException error) {
            throw new IllegalStateException("Failed to load native item factories", error);
        }
    }

    /**
     * Collects a JSON string array into an immutable set, failing on the first repeated value.
     */
    private static Set<String> identifiers(final JsonArray array) {
        final Set<String> result = new HashSet<>();
        for (final JsonElement value : array) {
            if (!result.add(value.getAsString())) {
                throw new IllegalStateException("Duplicate native item trait: " + value.getAsString());
            }
        }
        return Set.copyOf(result);
    }
}
