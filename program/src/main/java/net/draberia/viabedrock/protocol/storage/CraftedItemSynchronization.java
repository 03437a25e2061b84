/*
 * Tracks whether the client's inventory has been resynchronized after a crafting request. from
 * scans the request's take and place actions that move items out of the crafted output container,
 * skips destinations whose local item is non-empty with no tag or an empty tag, and records the
 * network id and amount the server response gives for each remaining slot. It returns null when a
 * creative craft is involved or nothing is left to track. Later container updates go to observe,
 * and isComplete becomes true once every target matches and full-content updates have arrived for
 * the four player containers.
 */
package net.draberia.viabedrock.protocol.storage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseInfo;

final class CraftedItemSynchronization {

    private final Set<Target> targets;
    private final Set<Container> inventories;
    /**
     * Targets whose slot matched at the last update that covered it; a later mismatch removes the
     * target again.
     */
    private final Set<Target> refreshedTargets = new HashSet<>();

    private CraftedItemSynchronization(final Set<Target> targets, final InventoryTracker inventory) {
        this.targets = new HashSet<>(targets);
        // Inventory, hud, armor and offhand; each leaves the set when a full-content update for it
        // is observed.
        this.inventories = new HashSet<>(List.of(inventory.getInventoryContainer(), inventory.getHudContainer(), inventory.getArmorContainer(), inventory.getOffhandContainer()));
    }

    static CraftedItemSynchronization from(
        final InventoryRequestStorage request,
        final ItemStackResponseInfo response,
        final InventoryTracker inventory
    ) {
        // A single creative craft action anywhere in the request disables tracking for the whole
        // request.
        if (request.requestInfo().actions().stream().anyMatch(ItemStackRequestAction.CraftCreativeAction.class::isInstance)) {
            return null;
        }
        final Set<Target> targets = new HashSet<>();
        for (final ItemStackRequestAction action : request.requestInfo().actions()) {
            final ItemStackRequestSlotInfo source;
            final ItemStackRequestSlotInfo destination;
            if (action instanceof final ItemStackRequestAction.TakeAction take) {
                source = take.source();
                destination = take.destination();
            } else if (action instanceof final ItemStackRequestAction.PlaceAction place) {
                source = place.source();
                destination = place.destination();
            } else {
                continue;
            }
            if (source.container().name() != ContainerEnumName.CreatedOutputContainer) continue;

            // The slot byte is read unsigned, so (byte) -1 becomes 255.
            final int requestSlot = Byte.toUnsignedInt(destination.slot());
            final var target = inventory.getContainerFromName(destination.container(), requestSlot);
            if (target == null || !target.ownsBedrockSlot(destination.container(), requestSlot)) continue;
            final int slot = target.slotFromRequest(requestSlot);
            final var acknowledged = target.getItem(slot);
            // Destinations whose local item is non-empty with no tag or an empty tag are skipped;
            // only empty slots or items with a non-empty tag are tracked.
            if (!acknowledged.isEmpty() && (acknowledged.tag() == null || acknowledged.tag().isEmpty())) continue;

            for (final var containerInfo : response.containers()) {
                for (final var slotInfo : containerInfo.slots()) {
                    final int responseSlot = Byte.toUnsignedInt(slotInfo.slot());
                    final var container = inventory.getContainerFromName(containerInfo.containerName(), responseSlot);
                    // A response entry counts only if it resolves to the same container object and
                    // the same local slot as the destination, and its amount is non-zero.
                    if (container == target
                        && container.ownsBedrockSlot(containerInfo.containerName(), responseSlot)
                        && container.slotFromRequest(responseSlot) == slot
                        && slotInfo.amount() != 0) {
                        targets.add(new Target(target, slot, slotInfo.itemNetId(), Byte.toUnsignedInt(slotInfo.amount())));
                    }
                }
            }
        }
        // Callers get null, not an empty tracker, when nothing needs waiting for.
        if (targets.isEmpty()) return null;
        return new CraftedItemSynchronization(targets, inventory);
    }

    void observe(final Container container, final boolean fullContent, final int slot) {
        if (fullContent) {
            this.inventories.remove(container);
        }
        for (final var target : this.targets) {
            // A full-content update rechecks every target in that container; a single-slot update
            // rechecks only the target on that slot.
            if (target.container() != container || !fullContent && target.slot() != slot) continue;
            if (target.matches()) {
                this.refreshedTargets.add(target);
            } else {
                this.refreshedTargets.remove(target);
            }
        }
    }

    boolean isComplete() {
        return this.refreshedTargets.containsAll(this.targets) && this.inventories.isEmpty();
    }

    private record Target(Container container, int slot, int networkId, int amount) {

        boolean matches() {
            final var item = this.container.getItem(this.slot);
            // The null check must come first, because the comparison with networkId unboxes the
            // Integer.
            return !item.isEmpty() && item.netId() != null && item.netId() == this.networkId && item.amount() == this.amount;
        }

    }

}
