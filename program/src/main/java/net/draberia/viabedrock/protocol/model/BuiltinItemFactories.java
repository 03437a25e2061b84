/*
 * Builds a per-identifier table of native item definitions, read once at class initialization from
 * a bundled JSON resource that must declare format 1 and protocol 2193. Each factory entry
 * supplies a version, stacking properties and a creative category shared by all of its
 * identifiers. Names, minimum base game versions, component descriptions, equipment and cooking
 * traits are looked up per identifier from separate sections. An identifier may appear in only one
 * factory, and no trait list may repeat an entry. The results, together with head blocks and two
 * tag maps, are kept in immutable collections behind static accessors.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

final class BuiltinItemFactories {

    private static final Data DATA = load();

    /**
     * One identifier's resolved settings. minimumBaseGameVersion is BaseGameVersion.INVALID when
     * none is listed. componentDescription, ordinaryName and armorSlot are null when their
     * sections have no entry for the identifier. The stacking object is the same instance for
     * every identifier of one factory entry.
     */
    record Definition(ItemVersion version, BaseGameVersion minimumBaseGameVersion, ItemStackingProperties stacking,
                      String componentDescription, BuiltinItemName ordinaryName, int creativeCategory,
                      ItemCookingProperties cooking, Integer armorSlot, boolean slotFour, boolean offhand) {
    }

    /**
     * The null check must come first because the immutable set built by Set.copyOf throws on a
     * null lookup.
     */
    static boolean headBlock(final String identifier) {
        return identifier != null && DATA.headBlocks().contains(identifier);
    }

    /**
     * Returns null for identifiers that no factory lists.
     */
    static Definition get(final String identifier) {
        return DATA.factories().get(identifier);
    }

    /**
     * Reads constructorTags, and an identifier without an entry gets an empty list.
     */
    static List<String> tags(final String identifier) {
        return DATA.tags().getOrDefault(identifier, List.of());
    }

    static Map<String, List<String>> registeredTags() {
        return DATA.registeredTags();
    }

    /**
     * A missing section or field, an unknown enum name or a failed parse aborts class
     * initialization, so no partial table is ever kept.
     */
    private static Data load() {
        final String path = "/assets/viabedrock/data/bedrock/item_factories.json";
        try (final InputStream stream = BuiltinItemFactories.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing native item factories");
            }
            final JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("format").getAsInt() != 1 || data.get("protocol").getAsInt() != 2193) {
                throw new IllegalStateException("Native item factories do not match the target protocol");
            }

            final JsonObject minimumVersions = data.getAsJsonObject("minimumBaseGameVersions");
            final JsonObject componentDescriptions = data.getAsJsonObject("componentDescriptions");
            final JsonObject ordinaryNames = data.getAsJsonObject("ordinaryNames");
            // Sections are read in order and put overwrites, so an identifier listed in two name
            // sections keeps the later one, with compoundNames applied last.
            final Map<String, BuiltinItemName> names = new HashMap<>();
            ordinaryNames.entrySet().forEach(entry -> names.put(entry.getKey(), new BuiltinItemName.Fixed(entry.getValue().getAsString())));
            data.getAsJsonObject("descriptorNames").entrySet().forEach(entry -> {
                final JsonObject definition = entry.getValue().getAsJsonObject();
                names.put(entry.getKey(), new BuiltinItemName.Descriptor(
                        BuiltinItemName.Kind.valueOf(definition.get("kind").getAsString()),
                        definition.get("description").getAsString(),
                        definition.get("variant").getAsInt()
                ));
            });
            data.getAsJsonObject("blockNames").entrySet().forEach(entry -> {
                final JsonObject definition = entry.getValue().getAsJsonObject();
                names.put(entry.getKey(), new BuiltinItemName.Block(
                        BuiltinItemName.BlockKind.valueOf(definition.get("kind").getAsString()),
                        definition.get("block").getAsString(),
                        definition.has("description") ? definition.get("description").getAsString() : null,
                        definition.has("fallback") ? definition.get("fallback").getAsString() : null
                ));
            });
            data.getAsJsonObject("potionNames").entrySet().forEach(entry -> names.put(entry.getKey(), new BuiltinItemName.Potion(entry.getValue().getAsInt())));
            data.getAsJsonObject("arrowNames").entrySet().forEach(entry -> names.put(entry.getKey(), new BuiltinItemName.Arrow(entry.getValue().getAsString())));
            // compoundNames is a plain array, so membership alone selects the Compound name.
            data.getAsJsonArray("compoundNames").forEach(entry -> names.put(entry.getAsString(), new BuiltinItemName.Compound()));
            final JsonObject equipment = data.getAsJsonObject("equipment");
            final JsonObject armorSlots = equipment.getAsJsonObject("armorSlots");
            final Set<String> offhand = identifiers(equipment.getAsJsonArray("offhand"));
            final Set<String> slotFour = identifiers(equipment.getAsJsonArray("slotFour"));
            final Set<String> headBlocks = identifiers(equipment.getAsJsonArray("headBlocks"));
            final JsonObject cooking = data.getAsJsonObject("cooking");
            final Set<String> food = identifiers(cooking.getAsJsonArray("food"));
            final Set<String> blocks = identifiers(cooking.getAsJsonArray("blocks"));
            final Set<String> replacements = identifiers(cooking.getAsJsonArray("replacementBlockItems"));
            final JsonObject blockAliases = cooking.getAsJsonObject("blockAliases");
            final Map<String, Definition> factories = new HashMap<>();
            for (final JsonElement element : data.getAsJsonArray("factories")) {
                final JsonObject factory = element.getAsJsonObject();
                final ItemVersion version = ItemVersion.getByValue(factory.get("version").getAsInt());
                final int maximum = factory.get("maximum").getAsInt();
                final boolean stackedByData = factory.get("stackedByData").getAsBoolean();
                // Only Legacy and DataDriven are accepted, and each reads different fields.
                // fixedMaximum stays null and forcedSubtype stays false when they are absent.
                final ItemStackingProperties stacking = switch (version) {
                    case Legacy -> new LegacyItemStackingProperties(
                            maximum,
                            stackedByData,
                            factory.get("maximumDamage").getAsShort(),
                            factory.has("fixedMaximum") ? factory.get("fixedMaximum").getAsInt() : null,
                            factory.has("forcedSubtype") && factory.get("forcedSubtype").getAsBoolean()
                    );
                    case DataDriven -> new ComponentItemStackingProperties(
                            maximum,
                            null,
                            stackedByData,
                            factory.get("damageable").getAsBoolean()
                    );
                    default -> throw new IllegalStateException("Invalid native item factory version");
                };
                // Stacking and creativeCategory come from the enclosing factory entry, while every
                // other trait is resolved per identifier.
                for (final JsonElement name : factory.getAsJsonArray("identifiers")) {
                    final String identifier = name.getAsString();
                    final String description = componentDescriptions.has(identifier) ? componentDescriptions.get(identifier).getAsString() : null;
                    // The cooking block is the identifier itself when it is listed in blocks, else
                    // its blockAliases target, else null. Example: an identifier absent from
                    // blocks but mapped to x in blockAliases gets block x.
                    final String block = blocks.contains(identifier)
                            ? identifier
                            : blockAliases.has(identifier) ? blockAliases.get(identifier).getAsString() : null;
                    final ItemCookingProperties traits = new ItemCookingProperties(food.contains(identifier), block, replacements.contains(identifier));
                    // putIfAbsent returns the earlier definition when a previous factory already
                    // registered this identifier, and that is treated as a load error.
                    if (factories.putIfAbsent(identifier, new Definition(
                            version,
                            minimumVersions.has(identifier) ? BaseGameVersion.parse(minimumVersions.get(identifier).getAsString()) : BaseGameVersion.INVALID,
                            stacking,
                            description,
                            names.get(identifier),
                            factory.get("creativeCategory").getAsInt(),
                            traits,
                            armorSlots.has(identifier) ? armorSlots.get(identifier).getAsInt() : null,
                            slotFour.contains(identifier),
                            offhand.contains(identifier)
                    )) != null) {
                        throw new IllegalStateException("Duplicate native item factory: " + identifier);
                    }
                }
            }
            // constructorTags backs tags(identifier), while registeredTags is exposed as a whole
            // map.
            return new Data(Map.copyOf(factories), headBlocks, tags(data.getAsJsonObject("constructorTags")), tags(data.getAsJsonObject("registeredTags")));
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to load native item factories", e);
        }
    }

    /**
     * Rejects a repeated entry within one array. The same identifier may still appear in different
     * arrays, for example both food and blocks.
     */
    private static Set<String> identifiers(final JsonArray values) {
        final Set<String> identifiers = new HashSet<>();
        for (final JsonElement value : values) {
            if (!identifiers.add(value.getAsString())) {
                throw new IllegalStateException("Duplicate native item trait: " + value.getAsString());
            }
        }
        return Set.copyOf(identifiers);
    }

    /**
     * Each array becomes an unmodifiable list that keeps its element order, and the map itself is
     * returned as an immutable copy.
     */
    private static Map<String, List<String>> tags(final JsonObject values) {
        final Map<String, List<String>> result = new HashMap<>();
        values.entrySet().forEach(entry -> result.put(entry.getKey(), entry.getValue().getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList()));
        return Map.copyOf(result);
    }

    private BuiltinItemFactories() {
    }

    /**
     * headBlocks answers headBlock. tags holds constructorTags, keyed by identifier.
     */
    private record Data(Map<String, Definition> factories, Set<String> headBlocks, Map<String, List<String>> tags,
                        Map<String, List<String>> registeredTags) {
    }
}
