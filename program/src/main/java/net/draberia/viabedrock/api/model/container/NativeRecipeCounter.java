/*
 * Counts how many times a recipe can be crafted from the stacks in a set of containers, and ranks
 * candidate recipes by how available they are. count pools nonzero stacks by a caller-supplied
 * descriptor hash and tests each pool against the recipe's ingredients once. It then hands the
 * pooled amounts out to the ingredients round after round, recording each round, until some
 * required ingredient gets nothing. availability runs count on each candidate in priority order
 * and turns the outcome into a status code, while Group is the mutable working state of a single
 * count call.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.util.NativeSort;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;

public final class NativeRecipeCounter {
    private NativeRecipeCounter() {
    }

    /**
     * Returns the total number of crafts plus every allocation round. The round list always ends
     * with the round whose smallest required amount was zero or less, so it is never empty. Throws
     * IllegalArgumentException when the recipe has no nonempty ingredient, which includes a recipe
     * with zero ingredients.
     */
    public static Result count(
        final Recipe recipe,
        final List<Source> sources,
        final ToIntFunction<BedrockItem> descriptorHash
    ) {
        final int ingredientCount = recipe.ingredientCount();
        final Map<Integer, Group> groups = new HashMap<>();
        final List<Group> ordered = new ArrayList<>();
        for (final Source source : sources) {
            for (int slot = 0; slot < source.items.size(); slot++) {
                final BedrockItem item = source.items.get(slot);
                // Empty stacks are skipped, so they neither create a pool nor add a location.
                if (item.amount() == 0) {
                    continue;
                }
                final int hash = descriptorHash.applyAsInt(item);
                Group group = groups.get(hash);
                // Stacks with equal hashes share one Group, and only the first stack of each hash
                // is tested against the ingredients, so every stack with that hash is treated as
                // matching the same ingredients.
                if (group == null) {
                    group = new Group();
                    for (int ingredient = 0; ingredient < ingredientCount; ingredient++) {
                        if (recipe.matchesIngredient(ingredient, item)) {
                            group.ingredients.add(ingredient);
                        }
                    }
                    groups.put(hash, group);
                    ordered.add(group);
                }
                // A pool that matches no ingredient stays in ordered but never gains an amount, so
                // the round loop skips it.
                if (!group.ingredients.isEmpty()) {
                    group.amount += item.amount();
                    group.sources.add(new Location(source.collection, slot));
                }
            }
        }
        // Pools matching fewer ingredients come first, and among equals the larger total comes
        // first, so narrowly usable stacks are claimed before flexible ones.
        final List<Group> sorted = NativeSort.sorted(ordered, Comparator
            .comparingInt((Group group) -> group.ingredients.size())
            .thenComparing((first, second) -> Integer.compare(second.amount, first.amount)));

        int count = 0;
        final List<List<IngredientCount>> rounds = new ArrayList<>();
        // Each pass is one round: ingredients are filled from the pools, the smallest amount
        // across nonempty ingredients is added to count and taken back out of the chosen pools,
        // and the loop ends once that smallest amount is zero or less.
        while (true) {
            final int[] amounts = new int[ingredientCount];
            final Group[] selected = new Group[ingredientCount];
            final List<List<Location>> selectedSources = new ArrayList<>(ingredientCount);
            for (int i = 0; i < ingredientCount; i++) selectedSources.add(new ArrayList<>());
            for (final Group group : sorted) {
                if (group.amount <= 0) continue;
                // Only ingredients still at zero this round can take from this pool; an earlier
                // pool that gave an ingredient a zero share leaves it open, and a later pool then
                // overwrites selected for it.
                final List<Integer> candidates = group.ingredients.stream().filter(index -> amounts[index] == 0).toList();
                if (candidates.isEmpty()) continue;
                // The pool is split evenly, with the remainder going one apiece to the first
                // candidates: amount 5 over two ingredients gives 3 and 2.
                int division = group.amount / candidates.size();
                int remainder = group.amount % candidates.size();
                for (final int ingredient : candidates) {
                    final int assigned = division + (remainder > 0 ? 1 : 0);
                    if (remainder > 0) remainder--;
                    selected[ingredient] = group;
                    amounts[ingredient] += assigned;
                    // Locations are recorded only for a nonzero share.
                    if (assigned != 0) selectedSources.get(ingredient).addAll(group.sources);
                }
            }

            int minimum = Integer.MAX_VALUE;
            boolean hasConstraint = false;
            final List<IngredientCount> details = new ArrayList<>(ingredientCount);
            for (int i = 0; i < ingredientCount; i++) {
                details.add(new IngredientCount(amounts[i], selectedSources.get(i)));
                if (!recipe.emptyIngredient(i)) {
                    hasConstraint = true;
                    minimum = Math.min(minimum, amounts[i]);
                }
            }
            if (!hasConstraint) {
                throw new IllegalArgumentException("Native recipe counting requires a nonempty ingredient");
            }
            rounds.add(details);
            // Any required ingredient that received no pool has amount zero, so breaking here
            // means selected is never read as null below.
            if (minimum <= 0) {
                break;
            }
            count += minimum;
            // A pool chosen for several ingredients is reduced once per ingredient: a pool of 5
            // feeding two ingredients gives 3 and 2, adds 2 to count and drops to 1; next round it
            // gives 1 and 0, so the loop stops with count 2.
            for (int i = 0; i < ingredientCount; i++) {
                if (!recipe.emptyIngredient(i)) {
                    selected[i].amount -= minimum;
                }
            }
        }
        return new Result(count, rounds);
    }

    /**
     * Returns 0 when craftable with a filter active, 1 when craftable, 2 when some inputs are present or an
     * output is selected, and 3 otherwise.
     */
    public static int availability(
        final boolean validPlaceholderOutput,
        final boolean craftingTableOpen,
        final boolean filterActive,
        final List<Candidate> candidates,
        final List<Source> sources,
        final ToIntFunction<BedrockItem> descriptorHash,
        final BooleanSupplier selectedOutput
    ) {
        // An invalid placeholder output returns before any recipe is counted.
        if (!validPlaceholderOutput) return 3;
        boolean hasInputs = false;
        // Candidates are tried in ascending priority, and the first one that can be crafted at
        // least once decides the result.
        for (final Candidate candidate : NativeSort.sorted(candidates, Comparator.comparingInt(Candidate::priority))) {
            if (candidate.requiresCraftingTable && !craftingTableOpen) {
                // Skip recipes that need a crafting table when none is open.
                continue;
            }
            final Result result = count(candidate.recipe, sources, descriptorHash);
            if (result.count > 0) {
                if (filterActive) return 0;
                return 1;
            }
            // With a count of zero the only round is the first, so a required ingredient with a
            // positive amount there means some input is present.
            final List<IngredientCount> firstRound = result.rounds.getFirst();
            for (int i = 0; i < firstRound.size(); i++) {
                if (!candidate.recipe.emptyIngredient(i) && firstRound.get(i).amount > 0) {
                    hasInputs = true;
                    break;
                }
            }
        }
        // selectedOutput is consulted only when no candidate found inputs.
        return hasInputs || selectedOutput.getAsBoolean() ? 2 : 3;
    }

    public interface Recipe {
        int ingredientCount();
        boolean emptyIngredient(int index);
        boolean matchesIngredient(int index, BedrockItem item);
    }

    /**
     * Stores copies of the given stacks and hands out fresh copies from items(); count reads the
     * stored field directly, so it sees the copies made at construction.
     */
    public record Source(ContainerEnumName collection, List<BedrockItem> items) {
        public Source {
            Objects.requireNonNull(collection);
            items = items.stream().map(BedrockItem::copy).toList();
        }

        @Override
        public List<BedrockItem> items() {
            return items.stream().map(BedrockItem::copy).toList();
        }
    }

    public record Location(ContainerEnumName collection, int slot) {
    }

    public record IngredientCount(int amount, List<Location> sources) {
        public IngredientCount {
            // List.copyOf rejects null locations and makes the list unmodifiable.
            sources = List.copyOf(sources);
        }
    }

    /**
     * rounds holds one list per round, indexed by ingredient.
     */
    public record Result(int count, List<List<IngredientCount>> rounds) {
        public Result {
            rounds = rounds.stream().map(List::copyOf).toList();
        }
    }

    public record Candidate(int priority, boolean requiresCraftingTable, Recipe recipe) {
        public Candidate {
            Objects.requireNonNull(recipe);
        }
    }

    /**
     * Working pool for one descriptor hash: the ingredient indices its first stack matched, every
     * slot that fed it, and an amount that grows while scanning and shrinks each round.
     */
    private static final class Group {
        private final List<Integer> ingredients = new ArrayList<>();
        private final List<Location> sources = new ArrayList<>();
        private int amount;
    }
}
