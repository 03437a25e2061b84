/*
 * Recipe identified only by a UUID, whose string form is also its unique id.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.UUID;

public final class MultiRecipe extends Recipe {

    public MultiRecipe(final UUID recipeId) {
        super(recipeId.toString(), recipeId, "", 0);
    }

}
