/*
 * Gathers the slots across cooking containers whose items a predicate accepts, grouped by
 * descriptor hash, along with their total amount. Slot order follows CookingRecipeOrder.sorted
 * with each group's negated amount as the key. Groups are kept in insertion order before sorting.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.resourcepack.ui.CookingRecipeOrder;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;

public final class CookingRecipeSources {
    private CookingRecipeSources() {
    }

    /**
     * Null containers are skipped, but every array element must be non-null because its amount is
     * read. Items with no key share hash 0, and whether a hash's group is accepted is decided only
     * by the first item seen with that hash.
     */
    public static <C> Result<C> collect(final List<C> containers, final Function<C, BedrockItem[]> contents,
                                        final Function<BedrockItem, ItemRecipeKey> identity, final Predicate<BedrockItem> matches) {
        final Map<Integer, Group<C>> groups = new LinkedHashMap<>();
        for (C container : containers) {
            if (container == null) {
                continue;
            }

            final BedrockItem[] items = contents.apply(container);
            for (int slot = 0; slot < items.length; slot++) {
                final BedrockItem item = items[slot];
                if (item.amount() == 0) {
                    continue;
                }

                final ItemRecipeKey key = identity.apply(item);
                final int hash = key != null ? key.descriptorHash() : 0;
                final Group<C> group = groups.computeIfAbsent(hash,
                    ignored -> new Group<>(key != null && RecipeIngredientMatcher.eligible(item) && matches.test(item)));
                if (group.accepted) {
                    group.sources.add(new Source<>(container, slot));
                    group.amount += item.amount();
                }
            }
        }

        final List<Source<C>> sources = new ArrayList<>();
        int amount = 0;
        for (Group<C> group : CookingRecipeOrder.sorted(new ArrayList<>(groups.values()), entry -> -entry.amount)) {
            // Rejected groups never gain amount, so this keeps them out of the result.
            if (group.amount > 0) {
                sources.addAll(group.sources);
                amount += group.amount;
            }
        }
        return new Result<>(sources, amount);
    }

    public record Source<C>(C container, int slot) {
    }

    public record Result<C>(List<Source<C>> sources, int amount) {
        public Result {
            sources = List.copyOf(sources);
        }
    }

    private static final class Group<C> {
        private final boolean accepted;
        private final List<Source<C>> sources = new ArrayList<>();
        private int amount;

        private Group(final boolean accepted) {
            this.accepted = accepted;
        }
    }
}
