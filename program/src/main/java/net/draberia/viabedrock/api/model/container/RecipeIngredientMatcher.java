/*
 * Shared ingredient checks. eligible rejects items carrying an "ench" list tag or a nonzero
 * "minecraft:item_lock" byte tag, and matches compares the remaining items by descriptor key.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.ListTag;

import java.util.function.Function;
import java.util.function.IntFunction;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;

public final class RecipeIngredientMatcher {
    private RecipeIngredientMatcher() {
    }

    public static boolean eligible(final BedrockItem source) {
        // An item_lock of any type other than a byte tag is ignored, and a byte value of 0 counts
        // as unlocked.
        return source.tag() == null || (!(source.tag().get("ench") instanceof ListTag)
            && (!(source.tag().get("minecraft:item_lock") instanceof ByteTag lock) || lock.asByte() == 0));
    }

    public static boolean matches(final ItemRecipeKey ingredient, final BedrockItem source,
                                  final Function<BedrockItem, ItemRecipeKey> descriptor, final IntFunction<?> ingredientBlocks) {
        if (!eligible(source)) return false;
        final ItemRecipeKey candidate = descriptor.apply(source);
        // A null ingredient stands for an empty slot and matches only a source that yields no key
        // and has no tag.
        return ingredient == null
            ? candidate == null && source.tag() == null
            : candidate != null && candidate.matches(ingredient, ingredientBlocks);
    }
}
