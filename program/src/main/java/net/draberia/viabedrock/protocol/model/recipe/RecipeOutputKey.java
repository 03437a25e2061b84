/*
 * Pairs a native item definition with a metadata value as a record key; the constructor rejects a
 * null definition.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.Objects;

import net.draberia.viabedrock.protocol.model.NativeItemDefinitions;

public record RecipeOutputKey(NativeItemDefinitions.Definition<?> definition, short metadata) {

    public RecipeOutputKey {
        Objects.requireNonNull(definition);
    }

}
