package net.draberia.viabedrock.protocol.model.recipe;

import java.util.function.IntFunction;

/**
 * Identifies a recipe item by its unsigned item id and descriptor metadata.
 */
public record ItemRecipeKey(int identifier, short metadata) {

    public ItemRecipeKey {
        if (identifier < 0 || identifier > 0xFFFF || metadata < 0) {
            throw new IllegalArgumentException("Expected an unsigned item ID and nonnegative descriptor metadata");
        }
    }

    /**
     * Matches equal identifiers when either metadata is the wildcard, both resolve to the same block state,
     * or, without a block state, the metadata is equal.
     */
    public boolean matches(final ItemRecipeKey other, final IntFunction<?> blocks) {
        if (other == null || this.identifier != other.identifier) {
            return false;
        }
        if (this.metadata == 32767 || other.metadata == 32767) {
            return true;
        }
        // Block states are compared by identity. If this side has no block, plain metadata
        // equality decides.
        final Object thisBlock = blocks.apply(this.metadata);
        return thisBlock != null ? thisBlock == blocks.apply(other.metadata) : this.metadata == other.metadata;
    }

    public int descriptorHash() {
        // Distinct keys give distinct values: the id fills the high 16 bits and metadata, at most
        // 32767, the low 15. For example, id 5 with metadata 3 gives 327683.
        return (this.identifier << 16) | this.metadata;
    }

}
