/*
 * Sends client-side vehicle predictions to a Bedrock server. `register` declares the outgoing
 * prediction payload and the incoming context payload. Each connection opens a
 * `VehiclePredictionSession` that stores the latest context. `capture` checks the connection and
 * the riding state, then asks the session for a prediction built from the vehicle's actor state.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.player.LocalPlayer;
import net.draberia.viabedrock.api.model.VehiclePrediction;

import org.jetbrains.annotations.Nullable;

public final class BedrockVehiclePredictions {
    private static final VehiclePredictionSession SESSION = new VehiclePredictionSession();

    private BedrockVehiclePredictions() {}

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(VehiclePredictionPayload.TYPE, VehiclePredictionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VehiclePredictionContextPayload.TYPE, VehiclePredictionContextPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            // Opening a new session drops any context and frame counter held for a different
            // listener.
            SESSION.begin(listener);
            ClientPlayNetworking.registerReceiver(VehiclePredictionContextPayload.TYPE,
                (payload, context) -> {
                    if (context.client().getConnection() == listener) {
                        SESSION.accept(listener, payload.context());
                    }
                });
        });
        // `end` only resets when this listener still owns the session.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> SESSION.end(listener));
    }

    public static @Nullable VehiclePrediction capture(final LocalPlayer player, final long frame) {
        // Returns null unless the connection is Bedrock, fully loaded and connected, can send the
        // prediction payload and supports unique ids, and the player is riding something.
        if (!BedrockInputPermissions.isBedrockConnection() || !player.connection.hasClientLoaded()
            || !player.connection.getConnection().isConnected() || !ClientPlayNetworking.canSend(VehiclePredictionPayload.TYPE)
            || !BedrockActorState.supportsUniqueIds() || player.getVehicle() == null) return null;
        // The vehicle's actor state is looked up by its UUID, and the session checks it against
        // the stored identity.
        return SESSION.sample(player.connection, player, BedrockActorState.state(player.getVehicle().getUUID()), frame);
    }
}
