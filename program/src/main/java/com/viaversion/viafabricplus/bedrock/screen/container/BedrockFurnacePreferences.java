/*
 * Tracks furnace option settings for each client play connection and keeps them in step with a
 * custom payload that travels both to and from the server. register hooks connection start,
 * incoming payloads and disconnect into one shared state object keyed by the packet listener.
 * options, revision and change look up that listener only when the caller's Connection is still
 * the live one. change both sends the new options and records them locally.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;

public final class BedrockFurnacePreferences {
    private static final NativeFurnacePreferenceState<ClientPacketListener> STATE = new NativeFurnacePreferenceState<>();

    private BedrockFurnacePreferences() {
    }

    public static void register() {
        // The payload is registered in both directions because the same type is received from the
        // server below and sent to it by change.
        PayloadTypeRegistry.clientboundPlay().register(NativeFurnaceOptionsPayload.TYPE, NativeFurnaceOptionsPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeFurnaceOptionsPayload.TYPE, NativeFurnaceOptionsPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            STATE.begin(listener);
            // The handler re-posts onto the client thread, and the identity check then drops a
            // payload whose connection has already been replaced.
            ClientPlayNetworking.registerReceiver(NativeFurnaceOptionsPayload.TYPE, (payload, context) -> client.execute(() -> {
                if (client.getConnection() == listener) {
                    STATE.accept(listener, payload.options());
                }
            }));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> STATE.clear(listener));
    }

    public static FurnaceOptions options(Connection owner, int family) {
        return STATE.options(currentListener(owner), family);
    }

    public static long revision(Connection owner) {
        return STATE.revision(currentListener(owner));
    }

    public static boolean change(Connection owner, FurnaceOptions options) {
        final ClientPacketListener listener = currentListener(owner);
        // A negative revision is taken as not ready, so nothing is sent until the state reports
        // zero or more; a stale owner or a server that cannot accept the payload also yields
        // false.
        if (listener == null || STATE.revision(listener) < 0 || !ClientPlayNetworking.canSend(NativeFurnaceOptionsPayload.TYPE)) {
            return false;
        }
        ClientPlayNetworking.send(new NativeFurnaceOptionsPayload(options));
        // Recorded right after sending so local reads see the new options without waiting for a
        // reply.
        STATE.accept(listener, options);
        return true;
    }

    private static ClientPacketListener currentListener(Connection owner) {
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        // Yields null when owner is null, no connection is open, or owner belongs to a different
        // connection than the current one.
        return owner != null && listener != null && listener.getConnection() == owner ? listener : null;
    }
}
