/*
 * Builds normalized item-stack headers from a network id, a definition or a named lookup, all
 * passing through construct and then initialize. Callers supply three functions: associatedBlock
 * maps a definition and metadata to a block, lookup maps a 16-bit id to a definition, and
 * canonical may swap a definition for another. initialize picks the definition, clears metadata
 * when a block is attached, optionally applies the canonical swap, and turns any zero amount into
 * one empty header with no definition, metadata or block. A null return means the id or definition
 * could not be resolved.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.function.BiFunction;
import java.util.function.IntFunction;

/**
 * amount holds the count's low eight bits, so a count of 200 is stored as -56 and
 * Byte.toUnsignedInt gives 200 back.
 */
public record ItemStackHeader(NativeItemDefinitions.Definition<?> definition, short metadata, byte amount, Block block) {

    public ItemStackHeader {
        if (metadata < 0) {
            throw new IllegalArgumentException("Expected nonnegative stack metadata");
        }
    }

    public int identifier() {
        // Masks the definition id to 16 bits, so a negative id such as -1 reports 65535; the empty
        // header, which has no definition, reports 0.
        return definition != null ? definition.id() & 0xFFFF : 0;
    }

    public static ItemStackHeader fromNetwork(int identifier, short metadata, byte amount, Block runtimeBlock,
                                              BiFunction<NativeItemDefinitions.Definition<?>, Short, Block> associatedBlock,
                                              IntFunction<NativeItemDefinitions.Definition<?>> lookup,
                                              BiFunction<NativeItemDefinitions.Definition<?>, Short, NativeItemDefinitions.Definition<?>> canonical) {
        // An unknown network id returns null before the runtime block is looked at, so a block
        // alone never stands in for an unresolved id.
        final NativeItemDefinitions.Definition<?> item = lookup.apply(identifier & 0xFFFF);
        if (item == null) return null;

        final int quantity = Byte.toUnsignedInt(amount);
        // A runtime block with runtimeId 0 counts as absent. The block's own item id is tried
        // first with metadata 0, and the result is kept only if it is non-empty and still carries
        // the network id. For example, if canonical turns block item 5 into id 7, the check fails
        // and the stack is rebuilt from the looked-up definition and the network metadata.
        if (runtimeBlock != null && runtimeBlock.runtimeId() != 0) {
            final ItemStackHeader candidate = initialize(runtimeBlock.numericItemId(), (short) 0, quantity, runtimeBlock, true, associatedBlock, lookup, canonical);
            if (candidate != null && candidate.amount != 0 && candidate.identifier() == (identifier & 0xFFFF)) {
                return candidate;
            }
        }

        return construct(item, metadata, quantity, true, associatedBlock, lookup, canonical);
    }

    public static ItemStackHeader fromDefinition(NativeItemDefinitions.Definition<?> definition, int metadata, int amount,
                                                 BiFunction<NativeItemDefinitions.Definition<?>, Short, Block> associatedBlock,
                                                 IntFunction<NativeItemDefinitions.Definition<?>> lookup,
                                                 BiFunction<NativeItemDefinitions.Definition<?>, Short, NativeItemDefinitions.Definition<?>> canonical) {
        return construct(definition, metadata, amount, true, associatedBlock, lookup, canonical);
    }

    public static ItemStackHeader fromNamed(NativeItemDefinitions.Lookup<?> named, int amount,
                                            BiFunction<NativeItemDefinitions.Definition<?>, Short, Block> associatedBlock,
                                            IntFunction<NativeItemDefinitions.Definition<?>> lookup,
                                            BiFunction<NativeItemDefinitions.Definition<?>, Short, NativeItemDefinitions.Definition<?>> canonical) {
        // upgradeOrdinary is false here, so the canonical swap runs only when an associated block
        // is found.
        return construct(named.definition(), named.auxiliary(), amount, false, associatedBlock, lookup, canonical);
    }

    private static ItemStackHeader construct(NativeItemDefinitions.Definition<?> definition, int metadata, int amount, boolean upgradeOrdinary,
                                             BiFunction<NativeItemDefinitions.Definition<?>, Short, Block> associatedBlock,
                                             IntFunction<NativeItemDefinitions.Definition<?>> lookup,
                                             BiFunction<NativeItemDefinitions.Definition<?>, Short, NativeItemDefinitions.Definition<?>> canonical) {
        if (definition == null) return null;

        // The block is looked up with the metadata narrowed to short. Only definitions with id at
        // most 255 take their item id from the block, and a block whose numericItemId is null
        // makes initialize return null.
        final Block block = associatedBlock.apply(definition, (short) metadata);
        final boolean blockConstructor = block != null && definition.id() <= 255;
        final Integer identifier = blockConstructor ? block.numericItemId() : Integer.valueOf(definition.id());
        // The upgrade is forced on whenever a block is found, whatever the caller passed.
        final ItemStackHeader result = initialize(identifier, (short) metadata, amount, block, block != null || upgradeOrdinary, associatedBlock, lookup, canonical);
        if (result == null) return null;
        // Metadata Short.MAX_VALUE survives for block-constructed stacks, which initialize would
        // otherwise reset to 0. The empty stack keeps its zero metadata.
        if (blockConstructor && metadata == Short.MAX_VALUE && result.amount != 0) {
            return new ItemStackHeader(result.definition, Short.MAX_VALUE, result.amount, result.block);
        }
        return result;
    }

    static ItemStackHeader initialize(Integer identifier, short metadata, int amount, Block block, boolean upgrade,
                                       BiFunction<NativeItemDefinitions.Definition<?>, Short, Block> associatedBlock,
                                       IntFunction<NativeItemDefinitions.Definition<?>> lookup,
                                       BiFunction<NativeItemDefinitions.Definition<?>, Short, NativeItemDefinitions.Definition<?>> canonical) {
        if (identifier == null) return null;

        NativeItemDefinitions.Definition<?> selected = lookup.apply(identifier & 0xFFFF);
        // Id 0 with no definition is let through and yields a header with a null definition; any
        // other unknown id returns null.
        if (selected == null && identifier.shortValue() != 0) return null;

        // An attached block forces metadata to 0; otherwise negatives are clamped to 0, which
        // keeps the record's nonnegative check from throwing.
        short auxiliary = block != null ? (short) 0 : (short) Math.max(0, metadata);
        NativeItemDefinitions.Definition<?> definition = selected;
        Block resolvedBlock = block;
        if (selected != null && upgrade) {
            // For block stacks, canonical receives the block's canonicalAuxiliary, which may be
            // null, instead of the metadata.
            final Short queryAuxiliary = block != null ? block.canonicalAuxiliary() : Short.valueOf(auxiliary);
            final NativeItemDefinitions.Definition<?> replacement = canonical.apply(selected, queryAuxiliary);
            // A real replacement resets metadata to 0 and takes the block associated with the
            // replacement at Short.MAX_VALUE, keeping the old block when there is none.
            if (replacement != null && replacement != selected) {
                final Block replacementBlock = associatedBlock.apply(replacement, Short.MAX_VALUE);
                if (replacementBlock != null) resolvedBlock = replacementBlock;
                definition = replacement;
                auxiliary = 0;
            }
        }

        // Negative amounts become 0 before narrowing, and the count is cut to its low byte, so 256
        // narrows to 0 and yields the empty header.
        final byte quantity = (byte) Math.max(0, amount);
        if (quantity == 0) return new ItemStackHeader(null, (short) 0, (byte) 0, null);
        return new ItemStackHeader(definition, auxiliary, quantity, resolvedBlock);
    }

    /**
     * numericItemId and canonicalAuxiliary may be null: a null numericItemId makes initialize
     * return null, and canonicalAuxiliary is handed to canonical as is.
     */
    public record Block(int runtimeId, Integer numericItemId, Short canonicalAuxiliary) {
    }

}
