/*
 * Stand-in for Fabric API's ClientPlayNetworking: payload receivers of the current play connection, and sending.
 * Receivers last as long as the connection; canSend is true for the channels the server registered.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {

    private ClientPlayNetworking() {
    }

    /**
     * False when the channel already has a receiver on this connection.
     */
    public static <T extends CustomPacketPayload> boolean registerReceiver(final CustomPacketPayload.Type<T> type, final PlayPayloadHandler<T> handler) {
        return ClientHost.play().receivers().putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(final Identifier id) {
        return ClientHost.current() != null && ClientHost.current().serverChannels().contains(id);
    }

    public static boolean canSend(final CustomPacketPayload.Type<?> type) {
        return canSend(type.id());
    }

    public static void send(final CustomPacketPayload payload) {
        ClientHost.send(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
