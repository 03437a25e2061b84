/*
 * Builds a recipe result item from its decoded id, metadata, count and runtime id.
 */
package net.draberia.viabedrock.protocol.types.item;

import net.draberia.viabedrock.protocol.model.BedrockItem;

@FunctionalInterface
public interface RecipeResultContext {

    BedrockItem createRecipeResult(int id, short metadata, byte amount, int runtimeId);

}
