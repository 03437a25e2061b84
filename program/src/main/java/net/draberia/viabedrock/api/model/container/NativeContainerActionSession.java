/*
 * Moves a single item from a slot of an open native container into the player's 36-slot inventory
 * as a server-authoritative item stack request. The session checks that the call targets its bound
 * menu, an allowed slot and an idle request tracker, then asks NativeContainerAutoPlacement for a
 * plan. It applies the planned slot contents locally, records snapshots with the request, and
 * hands the request to a sender. The tracker's click-prediction flag is raised before the local
 * writes and cleared in a finally block once they end.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

public final class NativeContainerActionSession {

    private final NativeContainerAutoPlacement.Binding binding;
    private final int menuId;
    private final Supplier<Set<Integer>> actionSlots;

    /**
     * Rejects menu ids outside 0..255 and a missing slot supplier. The supplier is queried on
     * every call, so the set of actionable slots may change during the session's life.
     */
    public NativeContainerActionSession(final NativeContainerAutoPlacement.Binding binding, final int menuId, final Supplier<Set<Integer>> actionSlots) {
        if (menuId < 0 || menuId > 255 || actionSlots == null) {
            throw new IllegalArgumentException("Invalid native container action scope");
        }
        this.binding = binding;
        this.menuId = menuId;
        this.actionSlots = actionSlots;
    }

    public boolean hasActions() {
        return !this.actionSlots.get().isEmpty();
    }

    /**
     * Production entry point: the stack cap comes from the connection's ItemRewriter, and the
     * request is sent wrapped in a one-element array.
     */
    public boolean autoPlaceOne(final UserConnection user, final int menuId, final long presentationSequence, final int captureRevision, final int sourceSlot) {
        return autoPlaceOne(user, menuId, presentationSequence, captureRevision, sourceSlot, user.get(ItemRewriter.class)::maxStackSize, request -> PacketFactory.sendBedrockInventoryRequest(user, new ItemStackRequestInfo[]{request}));
    }

    /**
     * Returns false without changing any state when the menu id or binding does not match, the
     * slot is not actionable, or the inventory is not server authoritative. It also returns false
     * while another request is pending or a prediction is running, so predictions never overlap.
     * It returns true only after the request is registered and passed to the sender.
     */
    boolean autoPlaceOne(final UserConnection user, final int menuId, final long presentationSequence, final int captureRevision, final int sourceSlot, final ToIntFunction<BedrockItem> maximumStackSize, final Consumer<ItemStackRequestInfo> sender) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
        if (this.menuId != menuId || !this.actionSlots.get().contains(sourceSlot) || !this.binding.current(inventory.getCurrentContainer(), inventory.currentContainerGeneration(), presentationSequence) || !user.get(GameSessionStorage.class).isInventoryServerAuthoritative()) return false;
        if (requests.hasPending() || requests.isPredictingClick()) return false;
        final Container source = inventory.getCurrentContainer();
        final InventoryContainer player = inventory.getInventoryContainer();
        // The merge cap is taken from the source item, since only identical stacks are merged
        // into. IllegalArgumentException from plan for unsupported containers or locked items is
        // not caught here and reaches the caller.
        final NativeContainerAutoPlacement.Plan plan = NativeContainerAutoPlacement.plan(this.binding, source, inventory.currentContainerGeneration(), presentationSequence, sourceSlot, player, maximumStackSize.applyAsInt(source.getItem(sourceSlot)));
        if (plan == null) return false;
        // Copies are taken before any slot is written. The cursor snapshot is stored with the
        // request even though this method never modifies the cursor.
        final Container previousSource = source.copy();
        final Container previousPlayer = player.copy();
        final Container previousCursor = inventory.getHudContainer().copy();
        final ItemStackRequestInfo request = new ItemStackRequestInfo(requests.nextRequestId(), List.of(plan.action()), List.of(), TextProcessingEventOrigin.unknown);
        requests.setPredictingClick(true);
        try {
            source.setItem(plan.sourceSlot(), plan.sourceAfter());
            player.setItem(plan.destinationSlot(), plan.destinationAfter());
            requests.addRequest(new InventoryRequestStorage(request, captureRevision, previousCursor, List.of(previousSource, previousPlayer)));
            sender.accept(request);
        } catch (final RuntimeException e) {
            // Roll back the predicted state if the request could not be registered or sent
            requests.removeRequest(request.requestId());
            // Only source and player are restored, because these are the two containers the
            // prediction wrote to. The exception is rethrown after the request is unregistered.
            source.setItems(previousSource.getItems());
            player.setItems(previousPlayer.getItems());
            throw e;
        } finally {
            requests.setPredictingClick(false);
        }
        return true;
    }

}
