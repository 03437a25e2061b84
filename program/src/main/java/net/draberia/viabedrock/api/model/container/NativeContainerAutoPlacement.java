/*
 * Decides where a single item taken from a supported container slot should go in the player's main
 * inventory, and builds the matching place action. It checks that the binding is still current and
 * that the container shape is supported, then scans the 36 inventory slots twice: first for a
 * matching stack below the cap, then for an empty slot. The first hit becomes a Plan, which keeps
 * copies of both stacks and derives their predicted contents. An item whose tag has a non-zero
 * item-lock byte raises an exception instead of producing a plan.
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

    private NativeContainerAutoPlacement() {
    }

    /**
     * Broken preconditions throw IllegalArgumentException. A null result means either the source
     * slot is empty or no slot can take the item, and callers treat both as "nothing to do".
     */
    public static Plan plan(final Binding binding, final Container current, final long generation, final long presentationSequence, final int sourceSlot, final InventoryContainer inventory, final int maximumStackSize) {
        if (!binding.current(current, generation, presentationSequence)) {
            throw new IllegalArgumentException("Native container action belongs to a stale menu");
        }
        if (!supported(current)
                || inventory.size() != 36
                || maximumStackSize < 1
                || maximumStackSize > 255
                || sourceSlot < 0
                || sourceSlot >= current.size()) {
            throw new IllegalArgumentException("Unsupported native container action provider");
        }
        final var source = current.getItem(sourceSlot);
        if (source.isEmpty()) return null;
        requireUnlocked(source);
        // First pass merges into matching stacks, second pass uses empty slots
        for (final boolean merge : new boolean[]{true, false}) {
            // Slots are scanned in ascending order, so within each pass the lowest eligible index
            // wins.
            for (int destinationSlot = 0; destinationSlot < 36; destinationSlot++) {
                final var destination = inventory.getItem(destinationSlot);
                if (!inventory.canPlaceItem(destinationSlot, source)) continue;
                // With a cap of 64, a matching stack of 63 is eligible and receives the item,
                // while a stack of 64 is skipped. Empty slots are considered only in the second
                // pass.
                final boolean eligible = merge ? !destination.isEmpty() && !destination.isDifferent(source) && destination.amount() < maximumStackSize : destination.isEmpty();
                if (!eligible) continue;
                requireUnlocked(destination);
                // The action always places a count of 1. An empty destination is addressed with
                // net id 0, and an occupied one with its own net id.
                return new Plan(sourceSlot, destinationSlot, source.copy(), destination.copy(), new ItemStackRequestAction.PlaceAction(1, current.requestSlotInfo(sourceSlot, source.netId()), inventory.requestSlotInfo(destinationSlot, destination.isEmpty() ? 0 : destination.netId())));
            }
        }
        return null;
    }

    /**
     * Requires the exact class, not a subclass, plus the slot count for each type: 27 or 54 for
     * chests, 5 for hoppers, 9 for dispensers and droppers. The request name of slot 0 must be
     * LevelEntityContainer, or barrel or shulker box when the type is the plain CONTAINER.
     */
    static boolean supported(final Container container) {
        if (container == null) return false;
        final boolean provider = switch (container.type()) {
            case CONTAINER, MINECART_CHEST, CHEST_BOAT -> container.getClass() == ChestContainer.class && (container.size() == 27 || container.size() == 54);
            case HOPPER, MINECART_HOPPER -> container.getClass() == HopperContainer.class && container.size() == 5;
            case DISPENSER, DROPPER -> container.getClass() == Generic3x3Container.class && container.size() == 9;
            default -> false;
        };
        if (!provider) return false;
        final ContainerEnumName requestName = container.getFullContainerName(0).name();
        return requestName == ContainerEnumName.LevelEntityContainer
                || container.type() == ContainerType.CONTAINER && (requestName == ContainerEnumName.BarrelContainer || requestName == ContainerEnumName.ShulkerBoxContainer);
    }

    private static void requireUnlocked(final BedrockItem item) {
        if (item.tag() != null && item.tag().get("minecraft:item_lock") instanceof ByteTag value && value.asByte() != 0) {
            throw new IllegalArgumentException("Native locked-item transfer permission is not supported");
        }
    }

    /**
     * Menu identity is compared with ==, so a new container object no longer counts as current,
     * even if its contents are equal. Generation and sequence must both be positive.
     */
    public record Binding(Container menu, long generation, long presentationSequence) {
        public Binding {
            if (menu == null || generation <= 0 || presentationSequence <= 0) throw new IllegalArgumentException("Invalid native container lifetime");
        }
        public boolean current(final Container current, final long currentGeneration, final long currentSequence) {
            return this.menu == current && this.generation == currentGeneration && this.presentationSequence == currentSequence;
        }
    }

    public record Plan(int sourceSlot, int destinationSlot, BedrockItem sourceBefore, BedrockItem destinationBefore, ItemStackRequestAction.PlaceAction action) {
        public BedrockItem sourceAfter() {
            // A source stack of 5 becomes 4, and a stack of 1 becomes empty.
            if (this.sourceBefore.amount() == 1) return BedrockItem.empty();
            final var result = this.sourceBefore.copy();
            result.setAmount(result.amount() - 1);
            return result;
        }
        public BedrockItem destinationAfter() {
            // An occupied destination of 10 becomes 11. An empty destination starts from a copy of
            // the source item, so the new stack takes the source's identity and tag.
            final var result = this.destinationBefore.isEmpty() ? this.sourceBefore.copy() : this.destinationBefore.copy();
            result.setAmount(this.destinationBefore.amount() + 1);
            return result;
        }
    }
}
