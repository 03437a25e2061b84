/*
 * Plans a one-item transfer from a supported storage container into the 36-slot player inventory
 * and describes it as a place action. Binding pins a container instance together with its
 * generation and presentation sequence, Plan keeps the before states of both slots and derives
 * their after states from the action count, and plan validates the inputs and then searches the
 * inventory for a destination. supported limits which container classes, sizes and request names
 * are allowed.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.nbt.tag.ByteTag;

import net.draberia.viabedrock.api.model.container.block.Generic3x3Container;
import net.draberia.viabedrock.api.model.container.block.HopperContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;

public final class NativeContainerAutoPlacement {
    public record Binding(Container menu, long generation, long presentationSequence) {
        public Binding {
            // Generation and sequence must both be positive, so a binding can never match a zero
            // placeholder value.
            if (menu == null || generation <= 0 || presentationSequence <= 0) {
                throw new IllegalArgumentException("Invalid native container lifetime");
            }
        }

        public boolean current(final Container current, final long currentGeneration,
                               final long currentSequence) {
            // The menu is compared by reference, so a copy of the same container with equal
            // contents does not count as current.
            return this.menu == current && this.generation == currentGeneration
                    && this.presentationSequence == currentSequence;
        }
    }

    public record Plan(int sourceSlot, int destinationSlot, BedrockItem sourceBefore,
                       BedrockItem destinationBefore, ItemStackRequestAction.PlaceAction action) {
        public BedrockItem sourceAfter() {
            // Moving the whole stack leaves the source empty; otherwise the count is subtracted
            // from a copy, so a source of 5 with a count of 1 becomes 4.
            if (this.sourceBefore.amount() == this.action.count()) return BedrockItem.empty();
            final BedrockItem result = this.sourceBefore.copy();
            result.setAmount(result.amount() - this.action.count());
            return result;
        }

        public BedrockItem destinationAfter() {
            // An empty destination takes a copy of the source item as its template; the new amount
            // is the old destination amount plus the count, so a destination of 3 receiving 1
            // becomes 4.
            final BedrockItem result = this.destinationBefore.isEmpty()
                    ? this.sourceBefore.copy() : this.destinationBefore.copy();
            result.setAmount(this.destinationBefore.amount() + this.action.count());
            return result;
        }
    }

    public static Plan plan(final Binding binding, final Container current, final long generation,
                            final long presentationSequence, final int sourceSlot,
                            final InventoryContainer inventory, final int maximumStackSize) {
        // Unlike the session, which returns false for a stale binding, this method throws.
        if (!binding.current(current, generation, presentationSequence)) {
            throw new IllegalArgumentException("Native container action belongs to a stale menu");
        }
        // The inventory must have exactly 36 slots, the stack limit must lie in 1..255 and the
        // source slot inside the container.
        if (!supported(current) || inventory.size() != 36 || maximumStackSize < 1
                || maximumStackSize > 255 || sourceSlot < 0 || sourceSlot >= current.size()) {
            throw new IllegalArgumentException("Unsupported native container action provider");
        }
        final BedrockItem source = current.getItem(sourceSlot);
        // An empty source or one without a positive net id yields no plan; a locked source throws
        // instead.
        if (source.isEmpty() || !hasServerIdentity(source)) return null;
        requireUnlocked(source);
        // First pass merges into matching stacks, second pass uses empty slots
        for (final boolean merge : new boolean[]{true, false}) {
            // Slots are scanned in ascending order and the first acceptable one wins, so a partial
            // matching stack in slot 30 is chosen over an empty slot 0. Merging needs the same
            // item, a positive net id and an amount below the limit.
            for (int destinationSlot = 0; destinationSlot < 36; destinationSlot++) {
                final BedrockItem destination = inventory.getItem(destinationSlot);
                final boolean acceptable = inventory.canPlaceItem(destinationSlot, source)
                        && (merge
                        ? !destination.isEmpty() && hasServerIdentity(destination)
                        && !destination.isDifferent(source)
                        && destination.amount() < maximumStackSize
                        : destination.isEmpty());
                if (!acceptable) continue;
                // Only the chosen destination is checked for a lock, and a locked one aborts the
                // plan rather than moving on to the next slot.
                requireUnlocked(destination);
                // Both items are copied so later changes to the live slots do not alter the plan;
                // an empty destination is addressed with net id 0.
                return new Plan(sourceSlot, destinationSlot, source.copy(), destination.copy(),
                        new ItemStackRequestAction.PlaceAction(
                                NativeTransferQuantity.ONE.count(source.amount()),
                                current.requestSlotInfo(sourceSlot, source.netId()),
                                inventory.requestSlotInfo(destinationSlot,
                                        destination.isEmpty() ? 0 : destination.netId())));
            }
        }
        return null;
    }

    static boolean supported(final Container container) {
        if (container == null) return false;
        // The class must match exactly, so subclasses of these containers are refused, and each
        // type needs its fixed size.
        final boolean typed = switch (container.type()) {
            case CONTAINER, MINECART_CHEST, CHEST_BOAT -> container.getClass() == ChestContainer.class
                    && (container.size() == 27 || container.size() == 54);
            case HOPPER, MINECART_HOPPER -> container.getClass() == HopperContainer.class
                    && container.size() == 5;
            case DISPENSER, DROPPER -> container.getClass() == Generic3x3Container.class
                    && container.size() == 9;
            default -> false;
        };
        if (!typed) return false;
        // The request name comes from slot 0; a level entity container is accepted for every typed
        // case, while barrel and shulker box names are accepted only for the plain CONTAINER type.
        final ContainerEnumName requestName = container.getFullContainerName(0).name();
        if (requestName == ContainerEnumName.LevelEntityContainer) return true;
        return container.type() == ContainerType.CONTAINER
                && (requestName == ContainerEnumName.BarrelContainer
                || requestName == ContainerEnumName.ShulkerBoxContainer);
    }

    private static void requireUnlocked(final BedrockItem item) {
        // An item counts as locked only when its tag holds an item lock byte that is nonzero.
        if (item.tag() != null && item.tag().get("minecraft:item_lock") instanceof ByteTag value
                && value.asByte() != 0) {
            throw new IllegalArgumentException("Native locked-item transfer permission is not supported");
        }
    }

    private static boolean hasServerIdentity(final BedrockItem item) {
        // A null or non-positive net id means the server has not identified the stack, so it
        // cannot be addressed in a request.
        return item.netId() != null && item.netId() > 0;
    }

    private NativeContainerAutoPlacement() {
    }
}
