package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;

/**
 * The translator's own dealings with the player's Bedrock inventory: the open it asked for and still waits on,
 * whether the open inventory is held for the client's screen or only for a while, and the screen interactions queued
 * until the screen shows.
 */
public final class InventoryRequestTracker extends StoredObject {
    /**
     * Interactions with a screen that is not showing yet, waiting for it; dropped when the screen's request changes.
     * The container click path queues them; it is not in the build yet, so the queue stays empty so far.
     */
    private final List<Runnable> queuedScreenInteractions = new ArrayList<>();
    private boolean openInFlight;
    private boolean temporary;

    public InventoryRequestTracker(final UserConnection user) {
        super(user);
    }

    public void clearQueuedScreenInteractions() {
        this.queuedScreenInteractions.clear();
    }

    /**
     * The open inventory backs the client's screen and stays open.
     */
    public void keepPlayerInventoryOpen() {
        this.temporary = false;
    }

    /**
     * The open inventory backs nothing the client shows: it is closed once nothing waits on it.
     */
    public void openPlayerInventoryTemporarily() {
        this.temporary = true;
    }

    /**
     * Asks the server to close a temporary inventory when no interaction waits on it; the close is pending until the
     * server's own close arrives.
     */
    public void closeTemporaryInventoryIfIdle() {
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        final Container current = inventory.getCurrentContainer();
        if (!this.temporary || !this.queuedScreenInteractions.isEmpty() || !(current instanceof InventoryContainer) || inventory.getPendingCloseContainer() != null) return;
        inventory.setPendingCloseContainer(current);
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.CONTAINER_CLOSE, this.user());
        packet.write(Types.UNSIGNED_BYTE, (short) (current.containerId() & 0xFF));
        packet.write(Types.UNSIGNED_BYTE, (short) (ContainerType.INVENTORY.getValue() & 0xFF));
        packet.write(Types.BOOLEAN, false);
        packet.sendToServer(BedrockProtocol.class);
    }

    /**
     * Whether the inventory's state is being rebuilt after the server refused an item request; the translator sends
     * no item requests so far, so it never is.
     */
    public boolean isRecovering() {
        return false;
    }

    /**
     * Starts an open of the inventory: true when the interact must be sent, false while an open is already on its way.
     */
    public boolean beginInventoryOpen() {
        if (this.openInFlight) return false;
        this.openInFlight = true;
        return true;
    }

    /**
     * The server opened the inventory: no open is on its way any more.
     */
    public void inventoryOpened() {
        this.openInFlight = false;
    }

}
