/*
 * Works out how many times a recipe can be crafted from the items in several sources. Items are
 * grouped by a caller-supplied descriptor hash, and each group records which ingredient indices it
 * fits, its total amount and its slots. Groups are then sorted so the ones fitting the fewest
 * ingredients come first, with larger amounts first on ties. Each round spreads every group's
 * amount evenly over the ingredients it fits that are still unfilled. The smallest amount among
 * nonempty ingredients is counted as crafts and subtracted, and rounds repeat until some nonempty
 * ingredient gets nothing.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.util.NativeSort;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;

public final class NativeRecipeCounter {
    private NativeRecipeCounter() {
    }

    /**
     * Items with amount zero are skipped. Every round is recorded in the result, including the
     * last one that ends the loop. If the recipe reports every ingredient as empty, this throws
     * IllegalArgumentException once the first round is built.
     */
    public static Result count(final Recipe recipe, final List<Source> sources, final ToIntFunction<BedrockItem> descriptorHash) {
        final int ingredientCount = recipe.ingredientCount();
        final Map<Integer, Group> byHash = new HashMap<>();
        final List<Group> groups = new ArrayList<>();
        for (Source source : sources) {
            for (int slot = 0; slot < source.items.size(); slot++) {
                final BedrockItem item = source.items.get(slot);
                if (item.amount() == 0) continue;
                final int hash = descriptorHash.applyAsInt(item);
                // Ingredient matching runs only for the first item seen with a given hash, so
                // later items with the same hash are assumed to fit the same ingredients.
                Group group = byHash.get(hash);
                if (group == null) {
                    group = new Group();
                    for (int index = 0; index < ingredientCount; index++) {
                        if (recipe.matchesIngredient(index, item)) group.ingredients.add(index);
                    }
                    byHash.put(hash, group);
                    groups.add(group);
                }
                // A group that fits no ingredient stays in the list with amount zero, so the
                // allocation loop skips it.
                if (!group.ingredients.isEmpty()) {
                    group.amount += item.amount();
                    group.sources.add(new Location(source.collection, slot));
                }
            }
        }

        // Specific groups go first so they claim their few ingredients before flexible groups
        // spread over them.
        final List<Group> ordered = NativeSort.sorted(groups,
            Comparator.<Group>comparingInt(group -> group.ingredients.size())
                .thenComparing((first, second) -> Integer.compare(second.amount, first.amount)));
        int count = 0;
        final List<List<IngredientCount>> rounds = new ArrayList<>();
        for (; ; ) {
            final int[] amounts = new int[ingredientCount];
            final Group[] choices = new Group[ingredientCount];
            final List<List<Location>> locations = new ArrayList<>(ingredientCount);
            for (int ingredient = 0; ingredient < ingredientCount; ingredient++) locations.add(new ArrayList<>());
            for (Group group : ordered) {
                if (group.amount <= 0) continue;
                // An ingredient stays open while its amount this round is still zero, so one that
                // was handed 0 can still be filled by a later group.
                final List<Integer> open = group.ingredients.stream().filter(index -> amounts[index] == 0).toList();
                if (open.isEmpty()) continue;
                // Extra units go to the earliest open ingredients. For example, amount 5 over two
                // open ingredients gives quotient 2 and remainder 1, so they get 3 and 2.
                int quotient = group.amount / open.size();
                int remainder = group.amount % open.size();
                for (int ingredient : open) {
                    final int assigned = quotient + (remainder > 0 ? 1 : 0);
                    if (remainder > 0) remainder--;
                    choices[ingredient] = group;
                    amounts[ingredient] += assigned;
                    if (assigned != 0) locations.get(ingredient).addAll(group.sources);
                }
            }

            int minimum = Integer.MAX_VALUE;
            boolean anyActive = false;
            final List<IngredientCount> round = new ArrayList<>(ingredientCount);
            for (int ingredient = 0; ingredient < ingredientCount; ingredient++) {
                round.add(new IngredientCount(amounts[ingredient], locations.get(ingredient)));
                if (!recipe.emptyIngredient(ingredient)) {
                    anyActive = true;
                    minimum = Math.min(minimum, amounts[ingredient]);
                }
            }
            if (!anyActive) throw new IllegalArgumentException("Native recipe counting requires a nonempty ingredient");
            rounds.add(round);
            // A positive minimum means every nonempty ingredient was filled by some group, so
            // choices holds a group at each index the subtraction below reads.
            if (minimum <= 0) return new Result(count, rounds);

            // A group chosen for two ingredients is reduced twice. For example, a group of 5 split
            // as 3 and 2 gives minimum 2 and leaves 1. The next round splits that 1 as 1 and 0, so
            // the minimum is 0 and the count stops at 2.
            count += minimum;
            for (int ingredient = 0; ingredient < ingredientCount; ingredient++) {
                if (!recipe.emptyIngredient(ingredient)) choices[ingredient].amount -= minimum;
            }
        }
    }

    /**
     * Ingredient indices run from 0 up to ingredientCount() minus one. Empty ingredients are left
     * out of the minimum but can still be filled if an item matches them.
     */
    public interface Recipe {
        int ingredientCount();

        boolean emptyIngredient(int ingredient);

        boolean matchesIngredient(int ingredient, BedrockItem item);
    }

    /**
     * Items are mapped through BedrockItem::copy both when the record is built and in the
     * accessor, and the accessor returns an unmodifiable list. count reads the items field
     * directly rather than through the accessor.
     */
    public record Source(ContainerEnumName collection, List<BedrockItem> items) {
        public Source {
            collection = Objects.requireNonNull(collection);
            items = items.stream().map(BedrockItem::copy).toList();
        }

        public List<BedrockItem> items() {
            return this.items.stream().map(BedrockItem::copy).toList();
        }
    }

    public record Location(ContainerEnumName collection, int slot) {
    }

    /**
     * Holds the amount one ingredient received in a round and the slots of every group that
     * supplied a nonzero share. List.copyOf makes the list unmodifiable and rejects null entries.
     */
    public record IngredientCount(int amount, List<Location> sources) {
        public IngredientCount {
            sources = List.copyOf(sources);
        }
    }

    /**
     * rounds also includes the final round, where at least one nonempty ingredient came out at
     * zero.
     */
    public record Result(int count, List<List<IngredientCount>> rounds) {
        public Result {
            rounds = rounds.stream().map(List::copyOf).toList();
        }
    }

    /**
     * Holds all slots whose items share one descriptor hash. amount starts as their total and is
     * reduced by each round's crafts.
     */
    private static final class Group {
        private final List<Integer> ingredients = new ArrayList<>();
        private final List<Location> sources = new ArrayList<>();
        private int amount;
    }
}
