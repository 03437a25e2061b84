/*
 * Pairs a resolved item definition with nonnegative metadata. fromDefinition chooses between a
 * block's item and the runtime id through the supplied definition lookup, and key() turns the
 * result into an ItemRecipeKey.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.Objects;
import java.util.function.IntFunction;

import net.draberia.viabedrock.api.chunk.blockstate.BlockItemDescriptor;
import net.draberia.viabedrock.protocol.model.NativeItemDefinitions;

/**
 * Reduces descriptor spellings to one definition and native metadata before indexing or matching.
 */
public record ItemRecipeDescriptor(NativeItemDefinitions.Definition<?> definition, short metadata) {

    public ItemRecipeDescriptor {
        // The compact constructor rejects negative metadata, so callers must normalize first;
        // wildcard metadata passes.
        Objects.requireNonNull(definition);
        if (metadata < 0) {
            throw new IllegalArgumentException("Resolved descriptor metadata must be nonnegative");
        }
    }

    public ItemRecipeKey key() {
        // The mask keeps the id within ItemRecipeKey's range; for example, id -1 becomes 65535.
        return new ItemRecipeKey(this.definition.id() & 0xFFFF, this.metadata);
    }

    public static ItemRecipeDescriptor fromDefinition(final int runtimeId, final short metadata, final BlockItemDescriptor block,
                                                      final IntFunction<NativeItemDefinitions.Definition<?>> definitions) {
        final int itemId = runtimeId & 0xFFFF;
        if (block != null) {
            final NativeItemDefinitions.Definition<?> definition = definitions.apply(block.numericItemId());
            // Wildcard metadata keeps the block's item even when its id differs from the runtime
            // id.
            if (metadata == 32767) {
                return definition == null ? null : new ItemRecipeDescriptor(definition, (short) 32767);
            }
            // The block's item and aux are used only when its id equals the masked runtime id;
            // otherwise resolution falls back to the runtime id.
            if (definition != null && (definition.id() & 0xFFFF) == itemId) {
                return new ItemRecipeDescriptor(definition, normalize(block.auxiliary()));
            }
            if (definition == null && itemId == 0xFFFF) {
                // An unassigned identifier without a resolvable block item cannot be described.
                return null;
            }
        }
        final NativeItemDefinitions.Definition<?> definition = definitions.apply(itemId);
        return definition == null ? null : new ItemRecipeDescriptor(definition, normalize(metadata));
    }

    private static short normalize(final short metadata) {
        // Negative metadata is clamped to zero.
        return (short) Math.max(0, metadata);
    }

}
