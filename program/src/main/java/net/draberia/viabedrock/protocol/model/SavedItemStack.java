/*
 * Converts a saved item compound tag into a BedrockItem. It first works out a full name from
 * "Name", from a string "id", or from a numeric "id" upgraded through a table that is loaded once
 * from a JSON resource. It then resolves a definition through the caller's Context registry and
 * may replace it with the item of a saved or associated block. Durable damage is moved into the
 * user data, and the result is built either as a stack header or as a plain instance, depending on
 * Target. Context supplies every registry and block lookup, so read depends on its answers.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class SavedItemStack {

    /**
     * Loaded during class initialization, so a missing or mismatched resource, or one with a
     * duplicate upgrade, makes the class unusable.
     */
    private static final LegacyIds LEGACY_IDS = loadLegacyIds();

    private SavedItemStack() {
    }

    public static BedrockItem read(final CompoundTag tag, final Context context, final Target target) {
        if (tag == null) {
            return BedrockItem.empty();
        }

        // Damage counts only when it is a short, and otherwise starts at 0.
        short metadata = tag.get("Damage") instanceof final ShortTag damage ? damage.asShort() : 0;
        int identifier = 0;
        String fullName = "";
        // A "Name" entry that is not a string leaves fullName empty, and the "id" tags are then
        // not consulted.
        if (tag.contains("Name")) {
            if (tag.get("Name") instanceof final StringTag name) {
                fullName = name.getValue();
            }
        } else if (tag.get("id") instanceof final StringTag name) {
            fullName = name.getValue();
        } else {
            // Numeric ids are upgraded through the saved item id table before resolving their name.
            final short oldIdentifier = tag.get("id") instanceof final ShortTag id ? id.asShort() : 0;
            // A pair with no upgrade entry maps to itself. For example, id 5 with damage 2 stays
            // (5, 2) and then takes its name from the names table, or stays empty if the table has
            // none.
            final LegacyKey key = LEGACY_IDS.upgrades.getOrDefault(
                    new LegacyKey(oldIdentifier, metadata), new LegacyKey(oldIdentifier, metadata));
            identifier = key.identifier;
            metadata = key.auxiliary;
            fullName = LEGACY_IDS.names.getOrDefault(key.identifier, "");
        }
        // For example, an ItemIdentifier of "minecraft:pig" gives "minecraft:pig_spawn_egg".
        if (fullName.equals("minecraft:spawn_egg") && tag.contains("ItemIdentifier")) {
            // Spawn eggs store their entity type separately.
            fullName = (tag.get("ItemIdentifier") instanceof final StringTag subtype ? subtype.getValue() : "") + "_spawn_egg";
        }

        final ItemRegistry registry = context.registry();
        final NativeItemDefinitions.Lookup<?> lookup = registry.lookup(fullName, metadata);
        short auxiliary = metadata;
        // When the lookup fails, identifier keeps the value from the numeric path, which is 0 for
        // named tags, and auxiliary keeps the raw damage.
        if (lookup.definition() != null) {
            identifier = lookup.definition().id();
            auxiliary = (short) lookup.auxiliary();
        }

        // Built with aux 0 and count 1 only to confirm that identifier resolves to a definition;
        // an unresolved identifier makes the result an empty item.
        final ItemStackHeader placeholder = ItemStackHeader.initialize(
                identifier, (short) 0, 1, null, true, context::associatedBlock, registry::definition, registry::canonicalDefinition);
        if (placeholder == null || placeholder.definition() == null) {
            return BedrockItem.empty();
        }
        NativeItemDefinitions.Definition<?> definition = placeholder.definition();
        // Negative aux values are clamped to 0.
        auxiliary = (short) Math.max(0, auxiliary);
        // Count defaults to 0. For stacks it is later read as unsigned, so a stored byte of -1
        // becomes 255.
        final byte count = tag.get("Count") instanceof final ByteTag value ? value.asByte() : (byte) 0;
        // The user data is taken as a new compound, so the Damage entry added below is not written
        // into the top level of the source tag.
        CompoundTag item = tag.get("tag") instanceof final CompoundTag userData ? userData.copy() : null;

        // An explicit "Block" compound takes precedence over the block that the context associates
        // with the definition.
        final ItemStackHeader.Block savedBlock = tag.get("Block") instanceof final CompoundTag serialized
                ? context.serializedBlock(serialized) : context.associatedBlock(definition, auxiliary);
        if (savedBlock != null) {
            final String blockItem = context.blockIdentifier(savedBlock);
            // Prefer the item belonging to the saved block.
            if (!blockItem.equals(definition.identifier()) || context.isBlockGroup(fullName)) {
                final NativeItemDefinitions.Lookup<?> blockDefinition = registry.lookup(blockItem, 0);
                if (blockDefinition.definition() != null) {
                    definition = registry.definition(blockDefinition.definition().id());
                    auxiliary = (short) blockDefinition.auxiliary();
                    // If the block's item has no lookup definition, the earlier definition stays
                    // in place.
                    if (definition == null) {
                        return BedrockItem.empty();
                    }
                }
            }
        }

        // The cast requires every definition's receiver to be an ItemDefinitionProperties.
        final ItemStackingProperties stack = ((ItemDefinitionProperties) definition.receiver()).stacking();
        // Legacy durable items move their damage into the user data.
        if (stack instanceof final LegacyItemStackingProperties durability
                && durability.maximumDamage() > 0 && (item == null || !item.contains("Damage"))) {
            if (item == null) {
                item = new CompoundTag();
            }
            item.putInt("Damage", effectiveAuxiliary(auxiliary, savedBlock));
            auxiliary = 0;
        }
        // When a block is present, this tests the block's canonical aux, so a canonical wildcard
        // also resets to 0.
        if (effectiveAuxiliary(auxiliary, savedBlock) == 0x7FFF) {
            auxiliary = 0;
        }

        final BedrockItem converted;
        // ITEM_STACK goes through header initialization with the saved block and the real count.
        // ITEM_INSTANCE builds the item directly and attaches the block runtime id.
        if (target == Target.ITEM_STACK) {
            converted = ItemRegistry.construct(ItemStackHeader.initialize(definition.id(), auxiliary, Byte.toUnsignedInt(count),
                    savedBlock, false, context::associatedBlock, registry::definition, registry::canonicalDefinition));
        } else {
            converted = new BedrockItem(definition, auxiliary, count);
            if (savedBlock != null) {
                converted.setBlockRuntimeId(savedBlock.runtimeId());
            }
        }
        // Both targets then receive the user data, the place and break lists and the pickup flag
        // in the same way.
        converted.setTag(item);
        converted.setCanPlace(strings(tag, "CanPlaceOn"));
        converted.setCanBreak(strings(tag, "CanDestroy"));
        converted.setWasPickedUp(tag.get("WasPickedUp") instanceof final ByteTag flag && flag.asByte() != 0);
        return converted;
    }

    // A block's canonical auxiliary overrides the saved one, except for the wildcard value.
    private static short effectiveAuxiliary(final short metadata, final ItemStackHeader.Block block) {
        if (block != null && metadata != 0x7FFF) {
            // A block with no canonical aux throws, unless the saved metadata is the wildcard.
            if (block.canonicalAuxiliary() == null) {
                throw new IllegalArgumentException("Missing native Block auxiliary for saved Item");
            }
            return block.canonicalAuxiliary();
        }
        return metadata;
    }

    private static String[] strings(final CompoundTag tag, final String key) {
        if (tag.get(key) instanceof final ListTag<?> list) {
            // List entries that are not strings become empty strings. A missing key, or one that
            // is not a list, yields an empty array.
            return list.getValue().stream().map(value -> value instanceof final StringTag text ? text.getValue() : "").toArray(String[]::new);
        }
        return new String[0];
    }

    private static LegacyIds loadLegacyIds() {
        final String resource = "/assets/viabedrock/data/bedrock/saved_item_ids.json";
        try (final InputStream stream = SavedItemStack.class.getResourceAsStream(resource)) {
            if (stream == null) {
                throw new IllegalStateException("Missing native saved Item IDs");
            }
            final JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // Both header values must match exactly, or loading fails.
            if (root.get("format").getAsInt() != 1 || root.get("protocol").getAsInt() != 2193) {
                throw new IllegalStateException("Saved Item IDs do not match the target protocol");
            }
            final Map<Short, String> names = new HashMap<>();
            // Keys must parse as shorts; any other key throws NumberFormatException, which is not
            // caught here.
            root.getAsJsonObject("names").entrySet().forEach(entry -> names.put(Short.parseShort(entry.getKey()), entry.getValue().getAsString()));
            final Map<LegacyKey, LegacyKey> upgrades = new HashMap<>();
            for (final JsonElement element : root.getAsJsonArray("upgrades")) {
                final JsonObject item = element.getAsJsonObject();
                final LegacyKey key = new LegacyKey(item.get("oldId").getAsShort(), item.get("oldAux").getAsShort());
                final LegacyKey value = new LegacyKey(item.get("newId").getAsShort(), item.get("newAux").getAsShort());
                // Two upgrades from the same old (id, aux) pair are rejected rather than letting
                // one overwrite the other.
                if (upgrades.put(key, value) != null) {
                    throw new IllegalStateException("Duplicate saved Item ID upgrade");
                }
            }
            return new LegacyIds(Map.copyOf(names), Map.copyOf(upgrades));
        } catch (final IOException e) {
            // I/O errors are rethrown unchecked and so also fail class initialization.
            throw new IllegalStateException("Failed to load native saved Item IDs", e);
        }
    }

    public enum Target {
        ITEM_INSTANCE,
        ITEM_STACK
    }

    public interface Context {
        ItemRegistry registry();

        ItemStackHeader.Block associatedBlock(NativeItemDefinitions.Definition<?> item, short metadata);

        ItemStackHeader.Block serializedBlock(CompoundTag tag);

        String blockIdentifier(ItemStackHeader.Block block);

        boolean isBlockGroup(String item);
    }

    private record LegacyKey(short identifier, short auxiliary) {
    }

    private record LegacyIds(Map<Short, String> names, Map<LegacyKey, LegacyKey> upgrades) {
    }

}
