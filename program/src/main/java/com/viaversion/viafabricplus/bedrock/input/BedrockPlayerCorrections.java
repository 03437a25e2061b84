/*
 * Applies server position corrections to the local player's on-ground flag on Bedrock connections.
 * Payloads are queued in a tracker for the current connection. `apply` takes the entry matching
 * the player id and teleport id and copies its on-ground value onto the player.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.player.LocalPlayer;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerCorrectionTracker;

public final class BedrockPlayerCorrections {
    private static final PlayerCorrectionTracker TRACKER = new PlayerCorrectionTracker();

    private BedrockPlayerCorrections() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(PlayerCorrectionPayload.TYPE, PlayerCorrectionPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            // Clearing on connect stops corrections from an earlier connection from being
            // consumed.
            TRACKER.clear();
            ClientPlayNetworking.registerReceiver(PlayerCorrectionPayload.TYPE,
                (payload, context) -> {
                    // Drops payloads meant for a replaced connection and any that arrive when the
                    // connection is not Bedrock.
                    if (context.client().getConnection() != listener || !BedrockInputPermissions.isBedrockConnection()) return;
                    TRACKER.accept(payload.correction());
                });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> TRACKER.clear());
    }

    public static void apply(final LocalPlayer player, final int teleportId) {
        // Without a player or a Bedrock connection, queued corrections can never apply, so they
        // are discarded.
        if (player == null || !BedrockInputPermissions.isBedrockConnection()) {
            TRACKER.clear();
            return;
        }
        final PlayerCorrection correction = TRACKER.consume(player.getId(), teleportId);
        // A matched correction is consumed even for passengers, but only a player who is not
        // riding gets its on-ground flag changed.
        if (correction != null && !player.isPassenger()) {
            player.setOnGround(correction.onGround());
        }
    }
}
