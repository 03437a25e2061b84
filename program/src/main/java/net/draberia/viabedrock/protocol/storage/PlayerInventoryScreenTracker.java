/*
 * Keeps one player inventory screen open on the Bedrock server for as long as the client asks for
 * it, one per connection. request() records the newest client opening number. service() compares
 * that request with the InventoryTracker state. It may send an Interact OpenInventory packet,
 * which is held in inFlight until opened() confirms it and moves it to nativeOpening. closed(),
 * tick(), refreshCapability() and service() can end the request through retire(), which sends the
 * client a close payload. refreshCapability() registers or unregisters the request channel on the
 * client whenever support changes.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import net.draberia.viabedrock.api.model.PlayerInventoryScreenClose;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InteractPacketPayload_Action;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class PlayerInventoryScreenTracker extends StoredObject {
    /**
     * Longest time a request may wait without its native inventory open before tick() retires it.
     */
    private static final long OPEN_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5L);

    /**
     * Opening number of the newest accepted open request; it starts at 0, so only positive
     * openings are ever accepted.
     */
    private long latestOpening;
    private boolean requested;
    /**
     * Opening whose OpenInventory interaction has begun but has not yet been confirmed by
     * opened(); 0 means none.
     */
    private long inFlight;
    private long requestedSince;
    /**
     * Opening whose inventory the server currently shows, or 0 if none.
     */
    private long nativeOpening;
    /**
     * Whether the request channel is registered with the client, so refreshCapability() only sends
     * a packet when this changes.
     */
    private boolean advertised;

    public PlayerInventoryScreenTracker(final UserConnection user) {
        super(user);
    }

    public boolean enabled() {
        final ChannelStorage channels = this.user().get(ChannelStorage.class);
        return channels != null && channels.hasChannel("viabedrock:player_inventory_screen_close_v1")
            && this.user().getProtocolInfo().getClientState() == State.PLAY;
    }

    public void refreshCapability() {
        // Outside PLAY no packet is sent; resetting the flag makes the next PLAY refresh register
        // the channel again.
        if (this.user().getProtocolInfo().getClientState() != State.PLAY) {
            this.advertised = false;
            this.retire();
            return;
        }

        final boolean enabled = this.enabled();
        if (enabled == this.advertised) return;
        this.advertised = enabled;

        // Advertise (or withdraw) the request channel to the client
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, enabled ? "minecraft:register" : "minecraft:unregister");
        packet.write(Types.REMAINING_BYTES, "viabedrock:player_inventory_screen_request_v1".getBytes(StandardCharsets.UTF_8));
        packet.send(BedrockProtocol.class);
        if (!enabled) this.retire();
    }

    public void request(final PlayerInventoryScreenRequest request) {
        if (!this.enabled()) return;
        if (request.open()) {
            // Stale or repeated openings are ignored: with latestOpening 7, a request for 5 or 7
            // is dropped, while 8 replaces it.
            if (request.opening() <= this.latestOpening) return;
            this.requests().clearQueuedScreenInteractions();
            this.latestOpening = request.opening();
            this.requested = true;
            this.requestedSince = System.nanoTime();
        } else {
            // A close only counts if it names the current opening and that opening is still
            // requested.
            if (request.opening() != this.latestOpening || !this.requested) return;
            this.requested = false;
            this.requests().clearQueuedScreenInteractions();
        }
        this.service();
    }

    public boolean ownsClose() {
        return this.requested || this.inFlight != 0L || this.nativeOpening != 0L;
    }

    public boolean hasPendingOpen() {
        return this.inFlight != 0L;
    }

    public boolean acceptsClicks() {
        // Clicks count only for the current request, and only once its open is in flight or its
        // native player inventory container is open.
        return this.requested && (this.inFlight == this.latestOpening
            || this.nativeOpening == this.latestOpening && this.inventory().getCurrentContainer() instanceof InventoryContainer);
    }

    public void opened() {
        if (this.inFlight == 0L) return;
        final long opening = this.inFlight;
        this.inFlight = 0L;
        this.nativeOpening = opening;
        // A confirmation for the current request keeps the inventory open. Any other confirmation
        // opens it temporarily, and service() later closes it when idle.
        if (this.enabled() && this.requested && opening == this.latestOpening) {
            this.requests().keepPlayerInventoryOpen();
        } else {
            this.requests().openPlayerInventoryTemporarily();
        }
    }

    public void closed(final boolean serverInitiated) {
        final long opening = this.nativeOpening;
        this.nativeOpening = 0L;
        // Only a server-side close of the current opening ends the request; other closes just let
        // service() reopen or wait.
        if (serverInitiated && opening != 0L && opening == this.latestOpening) this.retire();
        this.service();
    }

    public void retire() {
        // The close payload is sent only when a request was active and the client still has the
        // close channel.
        if (this.requested) {
            this.requested = false;
            if (this.enabled()) {
                final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
                packet.write(Types.STRING, "viabedrock:player_inventory_screen_close_v1");
                packet.write(PlayerInventoryScreenClose.TYPE, new PlayerInventoryScreenClose(this.latestOpening));
                packet.send(BedrockProtocol.class);
            }
        }
        this.requests().clearQueuedScreenInteractions();
        this.service();
    }

    public void recovering() {
        this.retire();
        // Cleared after retire(), so the service() call inside retire() still sees the old native
        // opening.
        this.nativeOpening = 0L;
    }

    public void tick(final long now) {
        // With the request made at time t, a tick at t plus five seconds retires it, unless the
        // native inventory for this opening is open with a container.
        if (this.requested && (this.nativeOpening != this.latestOpening || this.inventory().getCurrentContainer() == null) && now - this.requestedSince >= OPEN_TIMEOUT_NANOS) {
            this.retire();
        }
        this.service();
    }

    private void service() {
        final InventoryTracker inventory = this.inventory();
        // A native player inventory that the current request does not want is handed to the
        // temporary-open path and closed when idle.
        if (this.nativeOpening != 0L && inventory.getCurrentContainer() instanceof InventoryContainer
            && (!this.requested || this.nativeOpening != this.latestOpening)) {
            this.requests().openPlayerInventoryTemporarily();
            this.requests().closeTemporaryInventoryIfIdle();
            return;
        }
        // Nothing more happens while an open is in flight or a close is still pending.
        if (!this.requested || this.inFlight != 0L || inventory.getPendingCloseContainer() != null) return;
        if (!this.enabled() || this.requests().isRecovering()) {
            this.retire();
            return;
        }
        // Another screen, or a container that is not the player inventory, takes precedence and
        // ends the request.
        if (inventory.isNonInventoryScreenOpen() || inventory.getCurrentContainer() != null && !(inventory.getCurrentContainer() instanceof InventoryContainer)) {
            this.retire();
            return;
        }

        this.requests().keepPlayerInventoryOpen();
        // If the player inventory is already open, it is adopted without sending anything.
        if (inventory.getCurrentContainer() instanceof InventoryContainer) {
            this.nativeOpening = this.latestOpening;
            return;
        }

        final boolean send = this.requests().beginInventoryOpen();
        // inFlight is set even when no packet goes out, so service() does not start another open
        // until opened() clears it.
        this.inFlight = this.latestOpening;
        if (!send) return;
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.INTERACT, this.user());
        packet.write(Types.UNSIGNED_BYTE, (short) InteractPacketPayload_Action.OpenInventory.getValue());
        packet.write(BedrockTypes.UNSIGNED_VAR_LONG, this.user().get(EntityTracker.class).getClientPlayer().runtimeId());
        packet.write(BedrockTypes.OPTIONAL_POSITION_3F, null);
        packet.sendToServer(BedrockProtocol.class);
    }

    private InventoryTracker inventory() {
        return this.user().get(InventoryTracker.class);
    }

    private InventoryRequestTracker requests() {
        return this.user().get(InventoryRequestTracker.class);
    }
}
