/*
 * Moves one item from a slot of a bound storage container into the player's inventory as a single
 * server-authoritative item stack request, predicting the result locally. A session is tied to one
 * menu id, to a binding that names one container lifetime, and to a supplier of the slots that
 * currently offer the action. autoPlaceOne checks that scope and the request tracker, asks
 * NativeContainerAutoPlacement for a plan, snapshots the source, player and cursor containers,
 * applies the plan to the live containers, records the request with the snapshots and only then
 * sends it.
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

    public NativeContainerActionSession(final NativeContainerAutoPlacement.Binding binding, final int menuId,
                                        final Supplier<Set<Integer>> actionSlots) {
        // Menu ids outside 0..255 and a null slot supplier are rejected here; the binding itself
        // is not checked, so a null binding only fails once autoPlaceOne calls current on it.
        if (menuId < 0 || menuId > 255 || actionSlots == null) throw new IllegalArgumentException("Invalid native container action scope");
        this.binding = binding;
        this.menuId = menuId;
        this.actionSlots = actionSlots;
    }

    public boolean hasActions() {
        // The supplier is read on every call, so the answer follows whatever slot set it returns
        // at that moment.
        return !this.actionSlots.get().isEmpty();
    }

    public boolean autoPlaceOne(final UserConnection user, final int menuId, final long sequence,
                                final int revision, final int sourceSlot) {
        // The public entry point supplies the real stack size lookup and a sender that wraps the
        // request in a one-element array; the package-private overload takes both as parameters.
        return this.autoPlaceOne(user, menuId, sequence, revision, sourceSlot,
                user.get(ItemRewriter.class)::maxStackSize,
                request -> PacketFactory.sendBedrockInventoryRequest(user, new ItemStackRequestInfo[]{request}));
    }

    boolean autoPlaceOne(final UserConnection user, final int menuId, final long sequence,
                         final int revision, final int sourceSlot,
                         final ToIntFunction<BedrockItem> maximumStackSize,
                         final Consumer<ItemStackRequestInfo> sender) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
        // Each guard returns false instead of throwing: a different menu id, a slot not offering
        // the action, a binding whose container, generation or sequence no longer matches, a
        // client-authoritative inventory, a pending request or a click already being predicted.
        // Checking the binding here keeps plan from throwing its stale-menu error.
        if (this.menuId != menuId || !this.actionSlots.get().contains(sourceSlot)
                || !this.binding.current(inventory.getCurrentContainer(),
                inventory.currentContainerGeneration(), sequence)
                || !user.get(GameSessionStorage.class).isInventoryServerAuthoritative()
                || requests.hasPending() || requests.isPredictingClick()) return false;
        final Container source = inventory.getCurrentContainer();
        final InventoryContainer player = inventory.getInventoryContainer();
        // The stack limit comes from the source item; plan can still throw for an unsupported
        // container or a locked item, and that error reaches the caller.
        final NativeContainerAutoPlacement.Plan plan = NativeContainerAutoPlacement.plan(this.binding,
                source, inventory.currentContainerGeneration(), sequence, sourceSlot, player,
                maximumStackSize.applyAsInt(source.getItem(sourceSlot)));
        if (plan == null) return false;
        // Copies are taken before any mutation so the stored request and the catch block hold the
        // pre-prediction state.
        final Container previousSource = source.copy();
        final Container previousPlayer = player.copy();
        final Container previousCursor = inventory.getHudContainer().copy();
        final ItemStackRequestInfo request = new ItemStackRequestInfo(requests.nextRequestId(),
                List.of(plan.action()), List.of(), TextProcessingEventOrigin.unknown);
        // The flag is raised only while the prediction is applied and sent; finally clears it on
        // both success and failure.
        requests.setPredictingClick(true);
        try {
            source.setItem(plan.sourceSlot(), plan.sourceAfter());
            player.setItem(plan.destinationSlot(), plan.destinationAfter());
            requests.addRequest(new InventoryRequestStorage(request, revision, previousCursor,
                    List.of(previousSource, previousPlayer),
                    InventoryRequestStorage.ResponsePolicy.REPORTED_SLOTS));
            sender.accept(request);
        } catch (final RuntimeException error) {
            requests.removeRequest(request.requestId());
            source.setItems(previousSource.getItems());
            player.setItems(previousPlayer.getItems());
            throw error;
        } finally {
            requests.setPredictingClick(false);
        }
        return true;
    }
}
