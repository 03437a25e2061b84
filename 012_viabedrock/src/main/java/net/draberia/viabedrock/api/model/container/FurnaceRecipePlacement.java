/*
 * Plans how to fill a furnace's input slot with a recipe's ingredient from a 36-slot player
 * inventory, without touching either container. plan works on copies in three steps. It first
 * moves a non-matching input back into the inventory, filling existing stacks before empty slots.
 * It then chooses the matching candidate with the largest placeable amount, and finally pulls from
 * source stacks until the input holds that amount. The resulting Plan holds the PlaceAction list,
 * the final input stack and the changed inventory slots. Its actions method rewrites stack ids for
 * slots already touched in the request, and apply writes the planned state into both containers.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;

public final class FurnaceRecipePlacement {

    private FurnaceRecipePlacement() {
    }

    /**
     * maxItems selects between filling as many whole ingredient batches as the inventory holds and
     * adding a single batch to what is already present. maximum gives each item's stack limit,
     * which is further capped at 255. The method returns null whenever a step cannot complete.
     */
    public static Plan plan(final CraftingDataStorage data,
                            final FurnaceContainer furnace,
                            final InventoryContainer inventory,
                            final boolean maxItems,
                            final ToIntFunction<BedrockItem> maximum,
                            final Function<BedrockItem, ItemRecipeKey> identity,
                            final BiPredicate<BedrockItem, BedrockItem> canMerge,
                            final Predicate<BedrockItem> matches) {
        // The later addressing treats slots below 9 as hotbar and the rest as inventory, which
        // relies on exactly 36 slots.
        if (!furnace.acceptsRecipe(data) || inventory.size() != 36) return null;

        final ItemDescriptor ingredient = ((ShapelessRecipe) data.recipe()).getIngredients().get(0);
        // The ingredient amount is used as a divisor and compared against the 255 stack cap, so
        // only 1 to 255 is accepted.
        if (ingredient.amount() < 1 || ingredient.amount() > 255) return null;
        // Changes are made on copies, so a plan that fails leaves the real inventory untouched.
        final BedrockItem[] available = Arrays.stream(inventory.getItems()).map(BedrockItem::copy).toArray(BedrockItem[]::new);

        // 1. A non-empty input stack must carry a server stack ID.
        BedrockItem input = furnace.getItem(0).copy();
        if (!input.isEmpty() && !hasServerId(input)) return null;

        // 2. A non-matching input is moved back into the inventory, merging into existing stacks first.
        final List<ItemStackRequestAction.PlaceAction> actions = new ArrayList<>();
        final Map<Integer, BedrockItem> updates = new HashMap<>();
        if (!input.isEmpty() && !matches.test(input)) {
            final int limit = Math.min(255, maximum.applyAsInt(input));
            if (limit < 1) return null;
            // The first pass only tops up non-empty compatible stacks that carry server ids. The
            // second pass uses empty slots for whatever remains.
            for (final boolean merge : new boolean[]{true, false}) {
                for (int slot = 0; slot < available.length && !input.isEmpty(); slot++) {
                    final BedrockItem destination = available[slot];
                    if (!(merge ? !destination.isEmpty() && hasServerId(destination) && canMerge.test(input, destination) : destination.isEmpty())) continue;
                    // Example: limit 64, destination holds 60, input holds 10. Then count is 4,
                    // and the input keeps 6 for later slots.
                    final int count = Math.min(input.amount(), limit - destination.amount());
                    if (count < 1 || !inventory.canPlaceItem(slot, input, count)) continue;
                    // An empty destination is addressed with stack id 0.
                    actions.add(new ItemStackRequestAction.PlaceAction(count, furnace.requestSlotInfo(0, input.netId()), inventory.requestSlotInfo(slot, destination.isEmpty() ? 0 : destination.netId())));
                    final BedrockItem moved = destination.isEmpty() ? input.copy() : destination.copy();
                    moved.setAmount(destination.amount() + count);
                    available[slot] = moved;
                    updates.put(slot, moved);
                    input = remainder(input, count);
                }
            }
            // If the inventory cannot take the whole non-matching stack, no plan is made, because
            // the slot must be clear before matching items go in.
            if (!input.isEmpty()) return null;
        }

        // 3. Pick the matching stack with the largest placeable amount, then fill the input slot from the sources.
        final List<CookingRecipeSources.Source<BedrockItem[]>> sources = CookingRecipeSources.collect(List.<BedrockItem[]>of(available), Function.identity(), identity, matches).sources();
        // With an empty input, every matching source stack is a candidate. Otherwise only the
        // stack already in the slot is a candidate, so added items must be of the same kind.
        final List<BedrockItem> candidates = input.isEmpty() ? sources.stream().map(sourceEntry -> available[sourceEntry.slot()]).toList() : List.of(input);
        BedrockItem selected = null;
        int target = 0;
        for (final BedrockItem candidate : candidates) {
            if (candidate.isEmpty() || !hasServerId(candidate) || !matches.test(candidate) || !furnace.canPlaceItem(0, candidate, 1)) continue;
            final int limit = Math.min(255, maximum.applyAsInt(candidate));
            // total starts from what the slot already holds and adds every source stack of the
            // same item that the furnace would take.
            int total = input.amount();
            for (final CookingRecipeSources.Source<BedrockItem[]> source : sources) {
                final BedrockItem item = available[source.slot()];
                if (!item.isEmpty() && hasServerId(item) && !item.isDifferent(candidate) && furnace.canPlaceItem(0, item, 1)) total += item.amount();
            }
            // Example with ingredient amount 1, limit 64, input 3 and total 20: maxItems gives
            // min(64, 20) = 20, otherwise min(64, 3 + 1) = 4. With ingredient amount 2, input 3
            // and maxItems off: min(32, 1 + 1) * 2 = 4.
            final int amount = Math.min(limit / ingredient.amount(), maxItems ? total / ingredient.amount() : input.amount() / ingredient.amount() + 1) * ingredient.amount();
            // A candidate is skipped when it cannot reach one batch, when the inventory lacks the
            // items, or when it would shrink the slot below what it holds.
            if (amount < ingredient.amount() || total < amount || amount < input.amount()) continue;
            // Only a strictly larger amount replaces the choice, so the earliest candidate wins
            // ties.
            if (selected == null || amount > target) {
                selected = candidate;
                target = amount;
            }
            // With maxItems off, the first viable candidate is taken.
            if (!maxItems) break;
        }
        if (selected == null) return null;
        for (final CookingRecipeSources.Source<BedrockItem[]> reference : sources) {
            // Sources are drained in the order collect returned them until the target is reached.
            if (input.amount() >= target) break;
            final int slot = reference.slot();
            final BedrockItem source = available[slot];
            if (source.isEmpty() || !hasServerId(source) || source.isDifferent(selected)) continue;
            final int count = Math.min(source.amount(), target - input.amount());
            if (!furnace.canPlaceItem(0, source, count)) continue;
            // The source address is built here: slots 0 to 8 use the hotbar container and the rest
            // use the inventory container. The destination uses the input's net id, or 0 while the
            // slot is empty.
            actions.add(new ItemStackRequestAction.PlaceAction(count, new ItemStackRequestSlotInfo(new FullContainerName(slot < 9 ? ContainerEnumName.HotbarContainer : ContainerEnumName.InventoryContainer, null), (byte) slot, source.netId()), furnace.requestSlotInfo(0, input.isEmpty() ? 0 : input.netId())));
            final BedrockItem moved = input.isEmpty() ? source.copy() : input.copy();
            moved.setAmount(input.amount() + count);
            input = moved;
            available[slot] = remainder(source, count);
            updates.put(slot, available[slot]);
        }
        // If the target is not reached exactly, for example because canPlaceItem refused a count,
        // no partial plan is returned.
        return input.amount() == target ? new Plan(actions, input, updates) : null;
    }

    private static boolean hasServerId(final BedrockItem item) {
        // A null or non-positive net id marks a stack that has no usable server stack ID.
        return item.netId() != null && item.netId() > 0;
    }

    private static BedrockItem remainder(final BedrockItem item, final int count) {
        // Moving a whole stack leaves an empty item rather than a zero-amount stack.
        if (item.amount() == count) return BedrockItem.empty();
        final BedrockItem remaining = item.copy();
        remaining.setAmount(item.amount() - count);
        return remaining;
    }

    public static final class Plan {

        private final List<ItemStackRequestAction.PlaceAction> actions;
        private final BedrockItem input;
        private final Map<Integer, BedrockItem> inventoryUpdates;

        private Plan(final List<ItemStackRequestAction.PlaceAction> actions, final BedrockItem input, final Map<Integer, BedrockItem> updates) {
            this.actions = List.copyOf(actions);
            this.input = input.copy();
            this.inventoryUpdates = Map.copyOf(updates);
        }

        public boolean hasTransfers() {
            return !this.actions.isEmpty();
        }

        /**
         * The check runs before a slot is recorded, so the first action touching a slot keeps its
         * original net id. Later actions on that slot carry requestId instead, because an earlier
         * action in the same request has already changed that stack.
         */
        public List<ItemStackRequestAction> actions(final int requestId) {
            final Set<SlotKey> changed = new HashSet<>();
            final List<ItemStackRequestAction> result = new ArrayList<>(this.actions.size());
            for (final ItemStackRequestAction.PlaceAction transfer : this.actions) {
                result.add(new ItemStackRequestAction.PlaceAction(transfer.count(), requestSlot(transfer.source(), changed, requestId), requestSlot(transfer.destination(), changed, requestId)));
                changed.add(SlotKey.of(transfer.source()));
                changed.add(SlotKey.of(transfer.destination()));
            }
            return List.copyOf(result);
        }

        private static ItemStackRequestSlotInfo requestSlot(final ItemStackRequestSlotInfo slot, final Set<SlotKey> changed, final int requestId) {
            return changed.contains(SlotKey.of(slot)) ? new ItemStackRequestSlotInfo(slot.container(), slot.slot(), requestId) : slot;
        }

        /**
         * Items are copied in, so later edits to the containers cannot alter the stored plan.
         */
        public void apply(final FurnaceContainer furnace, final InventoryContainer inventory) {
            furnace.setItem(0, this.input.copy());
            this.inventoryUpdates.forEach((slot, item) -> inventory.setItem(slot, item.copy()));
        }

        private record SlotKey(FullContainerName container, byte slot) {

            private static SlotKey of(final ItemStackRequestSlotInfo slot) {
                final FullContainerName container = switch (slot.container().name()) {
                    // Hotbar, inventory and combined names collapse into one key, so a player slot
                    // is tracked as one slot whichever name addresses it.
                    case HotbarContainer, InventoryContainer, CombinedHotbarAndInventoryContainer -> new FullContainerName(ContainerEnumName.CombinedHotbarAndInventoryContainer, slot.container().dynamicId());
                    default -> slot.container();
                };
                return new SlotKey(container, slot.slot());
            }
        }
    }

}
