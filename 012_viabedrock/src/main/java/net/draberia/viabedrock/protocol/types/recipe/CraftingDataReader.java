/*
 * Parses a Bedrock crafting-data packet into a list of CraftingDataStorage entries plus a
 * clear-recipes flag. read walks the sections in a fixed wire order: shaped, shapeless, multi,
 * user-data shapeless, shapeless chemistry, shaped chemistry, smithing transform, smithing trim,
 * three sections it only skips, and then the closing boolean. Each section starts with an unsigned
 * var-int count. Every entry is read to its end before it is checked, so a dropped recipe leaves
 * the buffer aligned for the next one. The ItemRewriter stored on the connection supplies the
 * result item types and the identifier lookup used by validResults.
 */
package net.draberia.viabedrock.protocol.types.recipe;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.MultiRecipe;
import net.draberia.viabedrock.protocol.model.recipe.RecipeType;
import net.draberia.viabedrock.protocol.model.recipe.ShapedRecipe;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.model.recipe.SmithingRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.array.ArrayType;

public final class CraftingDataReader {

    /**
     * Shared descriptor type; INGREDIENTS reads an unsigned var-int length followed by that many
     * descriptors.
     */
    private static final Type<ItemDescriptor> INGREDIENT = new NetworkItemDescriptorType();
    private static final Type<ItemDescriptor[]> INGREDIENTS = new ArrayType<>(INGREDIENT, BedrockTypes.UNSIGNED_VAR_INT);

    /**
     * The calls below must mirror the packet layout exactly, because swapping two section reads
     * would decode one section's bytes with another section's format.
     */
    public static Data read(final PacketWrapper packet) {
        final ItemRewriter items = packet.user().get(ItemRewriter.class);
        final List<CraftingDataStorage> recipes = new ArrayList<>();

        readShaped(packet, items, recipes, RecipeType.SHAPED);
        readShapeless(packet, items, recipes, RecipeType.SHAPELESS);

        // Multi entries carry only a UUID and a net id. An entry whose UUID MultiRecipe.fromUuid
        // does not resolve is dropped after both fields are consumed, and each kept entry is
        // always unlocked.
        for (int i = 0, size = packet.read(BedrockTypes.UNSIGNED_VAR_INT), netId; i < size; i++) {
            final UUID uuid = packet.read(BedrockTypes.UUID);
            netId = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
            final MultiRecipe recipe = MultiRecipe.fromUuid(uuid);
            if (recipe != null) recipes.add(new CraftingDataStorage(RecipeType.MULTI, netId, recipe, true));
        }

        readShapeless(packet, items, recipes, RecipeType.USER_DATA_SHAPELESS);
        readShapeless(packet, items, recipes, RecipeType.SHAPELESS_CHEMISTRY);
        readShaped(packet, items, recipes, RecipeType.SHAPED_CHEMISTRY);

        // Transform recipes come first and carry a result item; trim recipes follow and have none.
        readSmithing(packet, items, recipes, true);
        readSmithing(packet, items, recipes, false);

        // These three sections are read only to move the buffer forward and their values are
        // discarded: entries of six var ints, then entries of three var ints, then entries of one
        // var int and a counted list of var-int pairs.
        for (int i = 0, size = packet.read(BedrockTypes.UNSIGNED_VAR_INT); i < size; i++) {
            for (int field = 0; field < 6; field++) packet.read(BedrockTypes.VAR_INT);
        }
        for (int i = 0, size = packet.read(BedrockTypes.UNSIGNED_VAR_INT); i < size; i++) {
            for (int field = 0; field < 3; field++) packet.read(BedrockTypes.VAR_INT);
        }
        for (int i = 0, size = packet.read(BedrockTypes.UNSIGNED_VAR_INT), outputs; i < size; i++) {
            packet.read(BedrockTypes.VAR_INT);
            outputs = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int j = 0; j < outputs; j++) {
                packet.read(BedrockTypes.VAR_INT);
                packet.read(BedrockTypes.VAR_INT);
            }
        }
        // The trailing boolean becomes Data.clearRecipes.
        return new Data(recipes, packet.read(Types.BOOLEAN));
    }

    /**
     * Reads one section of shaped recipes under the given type. Ingredients arrive as one flat
     * array, and a recipe is kept only if ShapedRecipe.validDimensions accepts its width and
     * height against that array's length and validResults accepts its results.
     */
    private static void readShaped(final PacketWrapper packet, final ItemRewriter items, final List<CraftingDataStorage> recipes, final RecipeType type) {
        for (int i = 0, size = packet.read(BedrockTypes.UNSIGNED_VAR_INT); i < size; i++) {
            final String id = packet.read(BedrockTypes.STRING);
            final int width = packet.read(BedrockTypes.VAR_INT);
            final int height = packet.read(BedrockTypes.VAR_INT);
            final ItemDescriptor[] flat = packet.read(INGREDIENTS);
            final List<BedrockItem> results = Arrays.asList(packet.read(items.recipeResultArrayType()));
            final UUID uuid = packet.read(BedrockTypes.UUID);
            final String tag = packet.read(BedrockTypes.STRING);
            final int priority = packet.read(BedrockTypes.VAR_INT);
            final boolean symmetric = packet.read(Types.BOOLEAN);
            final boolean alwaysUnlocked = readUnlocking(packet);
            final int netId = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
            if (!ShapedRecipe.validDimensions(width, height, flat.length) || !validResults(items, results)) continue;
            recipes.add(new CraftingDataStorage(type, netId, new ShapedRecipe(id, uuid, tag, priority, width, height, Arrays.asList(flat), results, symmetric), alwaysUnlocked));
        }
    }

    /**
     * Works like readShaped but has no grid size or symmetry flag, so only the results decide
     * whether an entry is kept.
     */
    private static void readShapeless(final PacketWrapper packet, final ItemRewriter items, final List<CraftingDataStorage> recipes, final RecipeType type) {
        for (int i = 0, size = packet.read(BedrockTypes.UNSIGNED_VAR_INT); i < size; i++) {
            final String id = packet.read(BedrockTypes.STRING);
            final List<ItemDescriptor> ingredients = Arrays.asList(packet.read(INGREDIENTS));
            final List<BedrockItem> results = Arrays.asList(packet.read(items.recipeResultArrayType()));
            final UUID uuid = packet.read(BedrockTypes.UUID);
            final String tag = packet.read(BedrockTypes.STRING);
            final int priority = packet.read(BedrockTypes.VAR_INT);
            final boolean alwaysUnlocked = readUnlocking(packet);
            final int netId = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
            if (!validResults(items, results)) continue;
            recipes.add(new CraftingDataStorage(type, netId, new ShapelessRecipe(id, uuid, tag, priority, ingredients, results), alwaysUnlocked));
        }
    }

    /**
     * Reads one smithing section. transform selects SMITHING_TRANSFORM, which has a result item on
     * the wire, or SMITHING_TRIM, which has none and gets an empty item instead.
     */
    private static void readSmithing(final PacketWrapper packet, final ItemRewriter items, final List<CraftingDataStorage> recipes, final boolean transform) {
        for (int i = 0, size = packet.read(BedrockTypes.UNSIGNED_VAR_INT); i < size; i++) {
            final String id = packet.read(BedrockTypes.STRING);
            final ItemDescriptor template = packet.read(INGREDIENT);
            final ItemDescriptor base = packet.read(INGREDIENT);
            final ItemDescriptor addition = packet.read(INGREDIENT);
            final BedrockItem result = transform ? packet.read(items.recipeResultType()) : BedrockItem.empty();
            final String tag = packet.read(BedrockTypes.STRING);
            final int netId = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
            // Trim entries skip result validation and are kept whenever they parse.
            if (transform && !validResults(items, List.of(result))) continue;
            // The wire carries no UUID for smithing recipes, so a name-based UUID is derived from
            // the id's UTF-8 bytes; the same id always yields the same UUID.
            final UUID uuid = UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
            recipes.add(new CraftingDataStorage(transform ? RecipeType.SMITHING_TRANSFORM : RecipeType.SMITHING_TRIM, netId, new SmithingRecipe(id, uuid, tag, 0, template, base, addition, result), true));
        }
    }

    /**
     * Rejects an empty result list. It also rejects the whole list if any result is empty, has no
     * identifier in the ItemRewriter, or resolves to minecraft:air.
     */
    private static boolean validResults(final ItemRewriter items, final List<BedrockItem> results) {
        if (results.isEmpty()) return false;
        for (final BedrockItem result : results) {
            final String identifier = items.itemIdentifier(result);
            if (result.isEmpty() || identifier == null || "minecraft:air".equals(identifier)) return false;
        }
        return true;
    }

    /**
     * Returns whether the recipe is always unlocked. A false first flag means there is no
     * requirement and yields true. Otherwise it reads a context var int and, when the next boolean
     * is set, an ingredient list, and only context 1 counts as unlocked. Example: the sequence
     * true, 0, false reads three fields and returns false.
     */
    private static boolean readUnlocking(final PacketWrapper packet) {
        if (!packet.read(Types.BOOLEAN)) return true;
        final int context = packet.read(BedrockTypes.VAR_INT);
        if (packet.read(Types.BOOLEAN)) packet.read(INGREDIENTS);
        return context == 1;
    }

    private CraftingDataReader() {
    }

    /**
     * Result of read: the kept recipes in section order and the packet's clear flag.
     */
    public record Data(List<CraftingDataStorage> recipes, boolean clearRecipes) {
    }

}
