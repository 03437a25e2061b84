/*
 * Plans how to fill a furnace menu's input slot 0 from the 36-slot player inventory for one
 * cooking recipe. plan works on copies: it first moves an input the recipe does not accept back
 * into the inventory, then picks a source item and tops slot 0 up to a whole number of batches. It
 * returns null if any step cannot be completed. The resulting Plan turns its moves into request
 * actions for a given request ID, and apply writes the predicted furnace and inventory contents
 * into the local containers. Nothing local changes until apply runs.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;

/**
 * Plans the item moves that fill a furnace menu's input slot from the size-36 player inventory.
 */
public final class FurnaceRecipePlacement {

    /**
     * Immutable result of plan. The constructor copies the lists, the map and the input stack.
     */
    public static final class Plan {
        private final List<ItemStackRequestAction.PlaceAction> actions;
        private final BedrockItem input;
        private final Map<Integer, BedrockItem> inventoryUpdates;

        private Plan(final List<ItemStackRequestAction.PlaceAction> actions, final BedrockItem input,
                     final Map<Integer, BedrockItem> inventoryUpdates) {
            this.actions = List.copyOf(actions);
            this.input = input.copy();
            this.inventoryUpdates = Map.copyOf(inventoryUpdates);
        }

        public boolean hasTransfers() {
            return !this.actions.isEmpty();
        }

        public List<ItemStackRequestAction> actions(final int requestId) {
            // For example, -3 is accepted, while -2 and 5 throw.
            if (requestId >= 0 || (requestId & 1) == 0) {
                throw new IllegalArgumentException("Expected a negative odd client request ID");
            }
            // Slots already written by an earlier action of this request are referenced by the request ID.
            final Set<SlotKey> changed = new HashSet<>();
            final List<ItemStackRequestAction> result = new ArrayList<>(this.actions.size());
            // The first action that touches a slot keeps the slot info holding the stack's net id.
            // Later actions on that slot refer to the request ID instead. For example, when slot 0
            // is emptied and then refilled, the refill's destination uses the request ID.
            for (final ItemStackRequestAction.PlaceAction action : this.actions) {
                final SlotKey source = new SlotKey(action.source().container(), action.source().slot());
                final SlotKey destination = new SlotKey(action.destination().container(), action.destination().slot());
                result.add(new ItemStackRequestAction.PlaceAction(action.count(),
                        changed.contains(source) ? requestSlot(action.source(), requestId) : action.source(),
                        changed.contains(destination) ? requestSlot(action.destination(), requestId) : action.destination()));
                // Slots are marked only after the action is built, so an action's own source and
                // destination still use their original slot info.
                changed.add(source);
                changed.add(destination);
            }
            return List.copyOf(result);
        }

        private static ItemStackRequestSlotInfo requestSlot(final ItemStackRequestSlotInfo slot, final int requestId) {
            return new ItemStackRequestSlotInfo(slot.container(), slot.slot(), requestId);
        }

        public void apply(final FurnaceContainer furnace, final InventoryContainer inventory) {
            // The furnace input and each updated inventory slot receive fresh copies, so the Plan
            // can be applied more than once.
            furnace.setItem(0, this.input.copy());
            this.inventoryUpdates.forEach((slot, item) -> inventory.setItem(slot, item.copy()));
        }
    }

    /**
     * Gives equality by container and slot for tracking which slots a request has already changed.
     */
    private record SlotKey(FullContainerName container, byte slot) {
    }

    public static Plan plan(final CraftingDataStorage data, final FurnaceContainer furnace, final InventoryContainer inventory,
                            final boolean maximum, final ToIntFunction<BedrockItem> maxStack,
                            final Function<BedrockItem, ItemRecipeKey> recipeItems, final Predicate<BedrockItem> accepts) {
        // Rejected when the furnace does not accept the recipe or the inventory does not have
        // exactly 36 slots.
        if (!furnace.acceptsRecipe(data) || inventory.size() != 36) return null;
        // batchSize is the first ingredient's amount, the number of input items consumed per batch,
        // and must lie in 1..255.
        final int batchSize = ((ShapelessRecipe) data.recipe()).getIngredients().get(0).amount();
        if (batchSize < 1 || batchSize > 255) return null;

        // Operate on copies so that a rejected plan leaves the local state untouched.
        final BedrockItem[] available = Arrays.stream(inventory.getItems())
                .map(BedrockItem::copy)
                .toArray(BedrockItem[]::new);
        BedrockItem input = furnace.getItem(0).copy();
        // Moves out of a non-empty input must name its net id, so an input without a positive
        // server id aborts the plan.
        if (!input.isEmpty() && !hasServerId(input)) return null;

        final List<ItemStackRequestAction.PlaceAction> requested = new ArrayList<>();
        final Map<Integer, BedrockItem> updates = new HashMap<>();
        // An input that does not fit the recipe is moved back into the inventory first, merging into
        // matching stacks before using empty slots.
        if (!input.isEmpty() && !accepts.test(input)) {
            // The per-slot limit is the item's maximum stack size, capped at 255. A limit below 1
            // aborts.
            final int limit = Math.min(255, maxStack.applyAsInt(input));
            if (limit < 1) return null;
            // Two passes run: the first merges into identical stacks that have server ids, and the
            // second uses empty slots. For example, 20 items with limit 64 and a matching stack of
            // 60 put 4 there and 16 in the first placeable empty slot.
            for (final boolean mergeExisting : new boolean[] {true, false}) {
                for (int slot = 0; slot < available.length && !input.isEmpty(); slot++) {
                    final BedrockItem destination = available[slot];
                    if (!inventory.canPlaceItem(slot, input)
                            || (mergeExisting ? destination.isEmpty() || !hasServerId(destination)
                            || destination.isDifferent(input) : !destination.isEmpty())) {
                        continue;
                    }
                    final int planned = Math.min(input.amount(), limit - destination.amount());
                    if (planned < 1) continue;
                    requested.add(new ItemStackRequestAction.PlaceAction(planned,
                            furnace.requestSlotInfo(0, input.netId()),
                            inventory.requestSlotInfo(slot, destination.isEmpty() ? 0 : destination.netId())));
                    final BedrockItem stored = destination.isEmpty() ? input.copy() : destination.copy();
                    stored.setAmount(destination.amount() + planned);
                    available[slot] = stored;
                    updates.put(slot, stored);
                    input = remainder(input, planned);
                }
            }
            // Aborts if the rejected input could not be moved out completely.
            if (!input.isEmpty()) return null;
        }

        final List<CookingRecipeSources.Source<BedrockItem[]>> sources = CookingRecipeSources.collect(
                List.<BedrockItem[]>of(available), Function.identity(), recipeItems, accepts).sources();
        // An empty input lets any source stack be the candidate. An occupied input restricts
        // candidates to that item, so new items stack onto it.
        final List<BedrockItem> candidates = input.isEmpty()
                ? sources.stream().map(source -> available[source.slot()]).toList()
                : List.of(input);
        BedrockItem chosen = null;
        int target = 0;
        for (final BedrockItem candidate : candidates) {
            if (candidate.isEmpty() || !hasServerId(candidate) || !accepts.test(candidate) || !furnace.canPlaceItem(0, candidate)) continue;
            final int limit = Math.min(255, maxStack.applyAsInt(candidate));
            // Total counts the items already in slot 0 plus every matching source stack.
            int total = input.amount();
            for (final CookingRecipeSources.Source<BedrockItem[]> source : sources) {
                final BedrockItem stack = available[source.slot()];
                if (!stack.isEmpty() && hasServerId(stack) && !stack.isDifferent(candidate) && furnace.canPlaceItem(0, stack)) {
                    total += stack.amount();
                }
            }
            // Cap the batch count before multiplying by the ingredient amount.
            final int maximumBatch = Math.min(limit / batchSize, maximum ? total / batchSize : input.amount() / batchSize + 1);
            final int attempted = maximumBatch * batchSize;
            // Rejects the candidate when the attempt is less than one batch, exceeds the available
            // items, or is below what slot 0 already holds, which would require removing items.
            if (attempted < batchSize || total < attempted || attempted < input.amount()) continue;
            // Under maximum, the candidate with the largest target wins, and on ties the earlier
            // one is kept.
            if (chosen == null || attempted > target) {
                chosen = candidate;
                target = attempted;
            }
            // Without maximum, the first usable candidate is taken.
            if (!maximum) break;
        }
        if (chosen == null) return null;

        // Move, in source order, only the quantity the chosen batch needs.
        for (final CookingRecipeSources.Source<BedrockItem[]> source : sources) {
            if (input.amount() >= target) break;
            final int slot = source.slot();
            final BedrockItem from = available[slot];
            if (from.isEmpty() || !hasServerId(from) || from.isDifferent(chosen) || !furnace.canPlaceItem(0, from)) continue;
            final int planned = Math.min(from.amount(), target - input.amount());
            requested.add(new ItemStackRequestAction.PlaceAction(planned,
                    inventory.requestSlotInfo(slot, from.netId()),
                    furnace.requestSlotInfo(0, input.isEmpty() ? 0 : input.netId())));
            final BedrockItem placed = input.isEmpty() ? from.copy() : input.copy();
            placed.setAmount(input.amount() + planned);
            input = placed;
            available[slot] = remainder(from, planned);
            updates.put(slot, available[slot]);
        }
        // The plan is only returned if the sources actually reached the target.
        return input.amount() == target ? new Plan(requested, input, updates) : null;
    }

    private static boolean hasServerId(final BedrockItem item) {
        // A null or non-positive net id means the server has not assigned an id to the stack.
        return item.netId() != null && item.netId() > 0;
    }

    private static BedrockItem remainder(final BedrockItem old, final int moved) {
        // Moving the whole stack leaves an empty item rather than a stack with amount 0.
        if (old.amount() == moved) return BedrockItem.empty();
        final BedrockItem result = old.copy();
        result.setAmount(old.amount() - moved);
        return result;
    }

    private FurnaceRecipePlacement() {
    }
}
