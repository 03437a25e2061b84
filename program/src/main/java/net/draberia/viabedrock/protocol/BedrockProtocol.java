package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.AbstractProtocol;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.packet.CameraPackets;
import net.draberia.viabedrock.protocol.packet.MovementEffectPackets;
import net.draberia.viabedrock.protocol.storage.CameraEffectsStorage;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.PlayerInventoryScreenTracker;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;

/**
 * The protocol the host runs for each Bedrock connection: its packet handlers, and the storages they read.
 */
public final class BedrockProtocol extends AbstractProtocol {

    public BedrockProtocol() {
        CameraPackets.register(this);
        MovementEffectPackets.register(this);
        this.registerServerbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, null, wrapper -> {
            final String channel = wrapper.read(Types.STRING);
            final byte[] data = wrapper.read(Types.REMAINING_BYTES);
            // A Java payload has no Bedrock counterpart, so none goes on to the server.
            wrapper.cancel();
            if (channel.equals("viabedrock:player_inventory_screen_request_v1")) {
                wrapper.user().get(PlayerInventoryScreenTracker.class).request(PlayerInventoryScreenRequest.TYPE.read(Unpooled.wrappedBuffer(data)));
                return;
            }
            final boolean register = channel.equals("minecraft:register");
            if (!register && !channel.equals("minecraft:unregister")) {
                return;
            }
            // The channel list is NUL-separated.
            final List<String> channels = List.of(new String(data, StandardCharsets.UTF_8).split("\0"));
            wrapper.user().get(ChannelStorage.class).update(channels, register);
            wrapper.user().get(PlayerInventoryScreenTracker.class).refreshCapability();
            // A client that registers channels in PLAY has joined: from now on the camera state goes out, and what
            // was kept before is replayed to it.
            if (register && wrapper.user().getProtocolInfo().getServerState() == State.PLAY) {
                final CameraEffectsStorage camera = wrapper.user().get(CameraEffectsStorage.class);
                camera.markJoined();
                camera.sendSnapshot();
            }
        });
        // The Bedrock container open and close: the Java client shows its own screens, so neither goes on. Only the
        // player's own inventory is followed so far, for PlayerInventoryScreenTracker.
        this.registerClientbound(ClientboundBedrockPackets.CONTAINER_OPEN, null, wrapper -> {
            wrapper.cancel();
            final byte containerId = wrapper.read(Types.UNSIGNED_BYTE).byteValue();
            final boolean inventory = wrapper.read(Types.UNSIGNED_BYTE).byteValue() == ContainerType.INVENTORY.getValue();
            wrapper.user().get(InventoryTracker.class).setCurrentContainer(inventory ? new InventoryContainer(containerId) : new Container(containerId));
            if (inventory) {
                wrapper.user().get(InventoryRequestTracker.class).inventoryOpened();
                wrapper.user().get(PlayerInventoryScreenTracker.class).opened();
            }
        });
        this.registerClientbound(ClientboundBedrockPackets.CONTAINER_CLOSE, null, wrapper -> {
            wrapper.cancel();
            final byte containerId = wrapper.read(Types.UNSIGNED_BYTE).byteValue();
            wrapper.read(Types.UNSIGNED_BYTE); // the container type
            final boolean serverInitiated = wrapper.read(Types.BOOLEAN);
            final InventoryTracker inventory = wrapper.user().get(InventoryTracker.class);
            final Container closed = inventory.getCurrentContainer();
            if (closed == null || closed.containerId() != containerId) return;
            inventory.setCurrentContainer(null);
            inventory.setPendingCloseContainer(null);
            if (closed instanceof InventoryContainer) {
                wrapper.user().get(PlayerInventoryScreenTracker.class).closed(serverInitiated);
            }
        });
    }

    @Override
    public void init(final UserConnection user) {
        user.put(new CameraEffectsStorage(user));
        user.put(new ChannelStorage(user));
        user.put(new EntityTracker(user));
        user.put(new PlayerPredictionStorage(user));
        user.put(new InventoryTracker(user));
        user.put(new InventoryRequestTracker(user));
        user.put(new PlayerInventoryScreenTracker(user));
    }

    /**
     * One translator tick of a connection; the host runs it on its tick.
     */
    public void tick(final UserConnection user) {
        user.get(PlayerInventoryScreenTracker.class).tick(System.nanoTime());
    }

}
