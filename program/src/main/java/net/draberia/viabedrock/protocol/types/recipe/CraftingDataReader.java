/*
 * Decodes the body of a Bedrock crafting-data packet into a list of recipe storage entries and a
 * clear-recipes flag. `read` consumes the sections in a fixed wire order: shaped, shapeless,
 * multi, user-data shapeless, chemistry shapeless and shaped, smithing transform then trim, then
 * furnace, furnace-aux and potion-mix sections that are only skipped, and finally a boolean. Each
 * helper appends to the one list passed in. Every field of every entry is read even when the entry
 * is dropped, so the following sections stay aligned. Item stacks are decoded with types supplied
 * by the connection's `ItemRewriter`.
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

    private static final Type<ItemDescriptor> INGREDIENT = new NetworkItemDescriptorType();

    /**
     * Ingredient lists on the wire are prefixed by an unsigned var-int element count.
     */
    private static final Type<ItemDescriptor[]> INGREDIENTS = new ArrayType<>(INGREDIENT, BedrockTypes.UNSIGNED_VAR_INT);

    public record Data(List<CraftingDataStorage> recipes, boolean clearRecipes) {
    }

    public static Data read(final PacketWrapper packet) {
        // The rewriter supplies the item and item-array types, so result items are decoded in that
        // rewriter's format.
        final ItemRewriter items = packet.user().get(ItemRewriter.class);
        final List<CraftingDataStorage> recipes = new ArrayList<>();

        readShaped(packet, items, recipes, RecipeType.SHAPED);
        readShapeless(packet, items, recipes, RecipeType.SHAPELESS);

        final int multiRecipeCount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
        for (int i = 0; i < multiRecipeCount; i++) {
            final UUID uuid = packet.read(BedrockTypes.UUID);
            final int netId = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
            // Multi recipes carry only a UUID and a net id, and are always stored as unlocked.
            recipes.add(new CraftingDataStorage(RecipeType.MULTI, netId, new MultiRecipe(uuid), true));
        }

        readShapeless(packet, items, recipes, RecipeType.USER_DATA_SHAPELESS);
        readShapeless(packet, items, recipes, RecipeType.SHAPELESS_CHEMISTRY);
        readShaped(packet, items, recipes, RecipeType.SHAPED_CHEMISTRY);
        // Transform recipes precede trim recipes on the wire, so `true` must be passed first.
        readSmithing(packet, items, recipes, true);
        readSmithing(packet, items, recipes, false);

        final int furnaceRecipeCount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
        // Each furnace entry is six var-ints, read and discarded only to advance the reader.
        for (int i = 0; i < furnaceRecipeCount; i++) {
            for (int j = 0; j < 6; j++) {
                packet.read(BedrockTypes.VAR_INT);
            }
        }

        final int furnaceRecipeAuxCount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
        // Each aux furnace entry is three var-ints, also discarded.
        for (int i = 0; i < furnaceRecipeAuxCount; i++) {
            for (int j = 0; j < 3; j++) {
                packet.read(BedrockTypes.VAR_INT);
            }
        }

        final int potionMixRecipeCount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
        // Each potion-mix entry is one var-int, then a counted list of var-int pairs, all
        // discarded.
        for (int i = 0; i < potionMixRecipeCount; i++) {
            packet.read(BedrockTypes.VAR_INT);
            final int potionIdContainerItemIdCount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int j = 0; j < potionIdContainerItemIdCount; j++) {
                packet.read(BedrockTypes.VAR_INT);
                packet.read(BedrockTypes.VAR_INT);
            }
        }

        // The clear flag is the last field, so it can only be read after every section before it.
        final boolean clearRecipes = packet.read(Types.BOOLEAN);

        return new Data(recipes, clearRecipes);
    }

    private static void readShaped(final PacketWrapper packet, final ItemRewriter items, final List<CraftingDataStorage> recipes, final RecipeType type) {
        final int shapedRecipeCount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
        for (int i = 0; i < shapedRecipeCount; i++) {
            final String id = packet.read(BedrockTypes.STRING);
            final int width = packet.read(BedrockTypes.VAR_INT);
            final int height = packet.read(BedrockTypes.VAR_INT);
            final ItemDescriptor[] flatIngredients = packet.read(INGREDIENTS);
            final List<BedrockItem> results = Arrays.asList(packet.read(items.itemArrayType()));
            final UUID uuid = packet.read(BedrockTypes.UUID);
            final String tag = packet.read(BedrockTypes.STRING);
            final int priority = packet.read(BedrockTypes.VAR_INT);
            final boolean symmetric = packet.read(Types.BOOLEAN);
            // This consumes the unlocking-requirement block, which sits between the symmetric flag
            // and the net id.
            final boolean alwaysUnlocked = readUnlocking(packet);
            final int netId = packet.read(BedrockTypes.UNSIGNED_VAR_INT);

            // An entry is kept only if the grid is 1 to 3 in each dimension, the flat list has
            // exactly width × height items, and there is at least one result. For example, width 2
            // and height 3 needs 6 ingredients. A mismatching entry is dropped, but its bytes have
            // already been consumed.
            if (width > 0 && height > 0 && width <= 3 && height <= 3 && flatIngredients.length == width * height && !results.isEmpty()) {
                final ItemDescriptor[][] ingredients = new ItemDescriptor[height][width];
                for (int y = 0; y < height; y++) {
                    // The flat list is row-major: row y takes indices y*width to y*width+width-1.
                    // For example, with width 2, row 1 copies indices 2 and 3.
                    System.arraycopy(flatIngredients, y * width, ingredients[y], 0, width);
                }

                recipes.add(new CraftingDataStorage(type, netId, new ShapedRecipe(id, uuid, tag, priority, ingredients, results, symmetric), alwaysUnlocked));
            }
        }
    }

    private static void readShapeless(final PacketWrapper packet, final ItemRewriter items, final List<CraftingDataStorage> recipes, final RecipeType type) {
        final int shapelessRecipeCount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
        for (int i = 0; i < shapelessRecipeCount; i++) {
            final String id = packet.read(BedrockTypes.STRING);
            final List<ItemDescriptor> ingredients = Arrays.asList(packet.read(INGREDIENTS));
            final List<BedrockItem> results = Arrays.asList(packet.read(items.itemArrayType()));
            final UUID uuid = packet.read(BedrockTypes.UUID);
            final String tag = packet.read(BedrockTypes.STRING);
            final int priority = packet.read(BedrockTypes.VAR_INT);
            final boolean alwaysUnlocked = readUnlocking(packet);
            final int netId = packet.read(BedrockTypes.UNSIGNED_VAR_INT);

            // Shapeless entries with no result items are skipped.
            if (!results.isEmpty()) {
                recipes.add(new CraftingDataStorage(type, netId, new ShapelessRecipe(id, uuid, tag, priority, ingredients, results), alwaysUnlocked));
            }
        }
    }

    private static void readSmithing(final PacketWrapper packet, final ItemRewriter items, final List<CraftingDataStorage> recipes, final boolean transform) {
        final int smithingRecipeCount = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
        for (int i = 0; i < smithingRecipeCount; i++) {
            final String id = packet.read(BedrockTypes.STRING);
            final ItemDescriptor template = packet.read(INGREDIENT);
            final ItemDescriptor base = packet.read(INGREDIENT);
            final ItemDescriptor addition = packet.read(INGREDIENT);
            // Trim entries carry no result item on the wire, so an empty item fills that slot.
            final BedrockItem result = transform ? packet.read(items.itemType()) : BedrockItem.empty();
            final String tag = packet.read(BedrockTypes.STRING);
            final int netId = packet.read(BedrockTypes.UNSIGNED_VAR_INT);
            // Smithing entries carry no UUID on the wire. A name-based UUID from the id's UTF-8
            // bytes gives the same UUID for the same id every time.
            final UUID uuid = UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));

            // Smithing recipes get priority 0 and are always marked unlocked.
            recipes.add(new CraftingDataStorage(transform ? RecipeType.SMITHING_TRANSFORM : RecipeType.SMITHING_TRIM, netId, new SmithingRecipe(id, uuid, tag, 0, template, base, addition, result), true));
        }
    }

    /**
     * If the first boolean is false, no requirement block follows and the recipe counts as always
     * unlocked. Otherwise a context var-int and an optional ingredient list are read; the list is
     * discarded. The result is true only when the context equals 1.
     */
    private static boolean readUnlocking(final PacketWrapper packet) {
        if (!packet.read(Types.BOOLEAN)) {
            return true;
        }

        final int context = packet.read(BedrockTypes.VAR_INT);
        if (packet.read(Types.BOOLEAN)) {
            packet.read(INGREDIENTS);
        }

        return context == 1;
    }

    private CraftingDataReader() {
    }

}
