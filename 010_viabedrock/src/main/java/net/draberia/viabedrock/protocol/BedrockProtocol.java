package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.AbstractProtocol;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.draberia.viabedrock.protocol.packet.CameraPackets;
import net.draberia.viabedrock.protocol.packet.MovementEffectPackets;
import net.draberia.viabedrock.protocol.storage.CameraEffectsStorage;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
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
            final boolean register = channel.equals("minecraft:register");
            if (!register && !channel.equals("minecraft:unregister")) {
                return;
            }
            // The channel list is NUL-separated.
            final List<String> channels = List.of(new String(data, StandardCharsets.UTF_8).split("\0"));
            wrapper.user().get(ChannelStorage.class).update(channels, register);
            // A client that registers channels in PLAY has joined: from now on the camera state goes out, and what
            // was kept before is replayed to it.
            if (register && wrapper.user().getProtocolInfo().getServerState() == State.PLAY) {
                final CameraEffectsStorage camera = wrapper.user().get(CameraEffectsStorage.class);
                camera.markJoined();
                camera.sendSnapshot();
            }
        });
    }

    @Override
    public void init(final UserConnection user) {
        user.put(new CameraEffectsStorage(user));
        user.put(new ChannelStorage(user));
        user.put(new EntityTracker(user));
        user.put(new PlayerPredictionStorage(user));
    }

}
