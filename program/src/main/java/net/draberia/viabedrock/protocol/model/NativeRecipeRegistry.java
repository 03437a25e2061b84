/*
 * Adapts the item registry and the block-state rewriter to the recipe descriptor's Registry
 * interface, mostly by forwarding calls. The block-related answers chain the two: an item's
 * associated block name is turned into a block state by the rewriter, and a block name is turned
 * into an item id by the rewriter and then into a definition by the item registry.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.draberia.viabedrock.api.model.container.NativeRecipeDescriptor;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;

public final class NativeRecipeRegistry implements NativeRecipeDescriptor.Registry {

    private final ItemRegistry items;
    private final BlockStateRewriter blocks;

    public NativeRecipeRegistry(ItemRegistry items, BlockStateRewriter blocks) {
        this.items = Objects.requireNonNull(items);
        this.blocks = Objects.requireNonNull(blocks);
    }

    @Override
    public Set<NativeItemDefinitions.Definition<?>> tagMembers(String name) {
        return items.tagMembers(name);
    }

    @Override
    public List<String> tags(NativeItemDefinitions.Definition<?> item) {
        return items.tags(item);
    }

    @Override
    public boolean hasComplexAlias(String name) {
        return items.hasComplexAlias(name);
    }

    @Override
    public NativeRecipeDescriptor.Lookup lookupItem(String name, short auxiliary) {
        final NativeItemDefinitions.Lookup<?> lookup = items.lookup(name, auxiliary);
        // Re-wraps the item registry's result in the descriptor's Lookup type, keeping the
        // auxiliary the registry settled on.
        return new NativeRecipeDescriptor.Lookup(lookup.definition(), lookup.auxiliary());
    }

    @Override
    public NativeItemDefinitions.Definition<?> fallbackBlockItem(String name) {
        final Integer id = blocks.registeredBlockItemId(name);
        // A block with no registered item id gives null without consulting the item registry.
        return id != null ? items.definition(id.intValue()) : null;
    }

    @Override
    public boolean hasAssociatedBlock(NativeItemDefinitions.Definition<?> item) {
        return items.associatedBlock(item) != null;
    }

    @Override
    public Object blockState(NativeItemDefinitions.Definition<?> item, short auxiliary) {
        final String association = items.associatedBlock(item);
        // An item without an associated block gives null rather than a state.
        return association != null ? blocks.blockItemState(association, auxiliary) : null;
    }

    @Override
    public NativeItemDefinitions.Definition<?> aliasRepresentative(String name) {
        // Resolves through the lookup with auxiliary 0, whereas aliasMember below uses
        // directDefinition.
        return items.lookup(name, 0).definition();
    }

    @Override
    public List<String> aliasMembers(String name) {
        return items.complexAliasMembers(name);
    }

    @Override
    public NativeItemDefinitions.Definition<?> aliasMember(String name) {
        return items.directDefinition(name);
    }

}
