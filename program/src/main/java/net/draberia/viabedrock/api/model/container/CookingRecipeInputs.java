/*
 * Expands a recipe ingredient descriptor into single-item stacks of every registry definition it
 * can stand for. A name descriptor yields at most one item, and none when the name is unknown or
 * its associated block has no block item state for the aux value. Tag and Molang descriptors scan
 * every definition and test its tags. Other descriptor kinds, and Molang expressions that fail to
 * compile, give an empty list.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.NativeItemDefinitions;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.RecipeMolangExpression;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

public final class CookingRecipeInputs {

    private CookingRecipeInputs() {
    }

    public static List<BedrockItem> expand(final UserConnection user, final ItemDescriptor descriptor) {
        final ItemRewriter items = user.get(ItemRewriter.class);
        final ItemRegistry registry = items.getItemRegistry();
        final List<? extends NativeItemDefinitions.Definition<?>> definitions;
        if (descriptor instanceof final ItemDescriptor.ItemNameDescriptor named) {
            final NativeItemDefinitions.Definition<?> definition = registry.definition(named.fullName());
            if (definition == null) return List.of();
            final String association = registry.associatedBlock(definition);
            // A named block item whose aux value has no block item state is treated as unusable,
            // not as a default variant.
            if (association != null && user.get(BlockStateRewriter.class).blockItemState(association, (short) named.auxValue()) == null) return List.of();
            definitions = List.of(definition);
        } else {
            final Predicate<Collection<String>> matches;
            if (descriptor instanceof final ItemDescriptor.ItemTagDescriptor tagged) {
                matches = tags -> tags.contains(tagged.itemTag());
            } else if (descriptor instanceof final ItemDescriptor.MolangDescriptor molang) {
                final RecipeMolangExpression query = RecipeMolangExpression.compile(molang.tagExpression()).orElse(null);
                if (query == null) return List.of();
                // Molang descriptors match against the same tag collection that tag descriptors
                // test.
                matches = query::matches;
            } else {
                return List.of();
            }
            definitions = registry.definitions().stream().filter(candidate -> matches.test(registry.tags(candidate))).toList();
        }
        final List<BedrockItem> result = new ArrayList<>();
        for (final NativeItemDefinitions.Definition<?> definition : definitions) {
            // Each definition becomes a stack of amount 1. Definitions for which
            // createDefinitionItem returns an empty item are dropped.
            final BedrockItem input = items.createDefinitionItem(definition, 0, 1);
            if (!input.isEmpty()) result.add(input);
        }
        return List.copyOf(result);
    }

}
