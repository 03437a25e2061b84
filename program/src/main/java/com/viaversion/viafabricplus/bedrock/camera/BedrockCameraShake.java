package com.viaversion.viafabricplus.bedrock.camera;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.CameraShakeTimeline;

/**
 * The server's camera shakes. Each camera_shake payload replaces the running shakes with its snapshot; from then on
 * every rendered frame moves them on by the time since the previous one, so they fade out here as on the server.
 */
public final class BedrockCameraShake {
    private static final CameraShakeTimeline TIMELINE = new CameraShakeTimeline();

    private static long acceptedSequence = -1;
    private static long previousFrame = 0;

    private BedrockCameraShake() {
    }

    /**
     * Payloads reach accept through a receiver put on each connection; one whose listener is no longer the current
     * connection is ignored. The shakes stop when a connection ends.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(CameraShakePayload.TYPE, CameraShakePayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) ->
            ClientPlayNetworking.registerReceiver(CameraShakePayload.TYPE, (payload, context) -> {
                if (context.client().getConnection() == listener) {
                    accept(payload.state());
                }
            }));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> clear());
    }

    public static void accept(final CameraShakeState state) {
        // As with camera positions, a sequence at or below the last accepted one is stale or a replay of it.
        if (state.sequence() <= acceptedSequence) {
            return;
        }
        acceptedSequence = state.sequence();
        TIMELINE.set(state.snapshot());
        previousFrame = System.nanoTime();
    }

    public static void clear() {
        TIMELINE.set(new CameraShakeState.Snapshot(List.of()));
        acceptedSequence = -1;
        previousFrame = 0;
    }

    /**
     * Moves the shakes on to this frame and gives them. The first frame after a clear advances by 0, and a backwards
     * clock by 0.
     */
    public static CameraShakeTimeline advance() {
        final long now = System.nanoTime();
        TIMELINE.advance(previousFrame == 0 ? 0 : Math.max(0, (now - previousFrame) / 1.0E9));
        previousFrame = now;
        return TIMELINE;
    }

    /**
     * Shake shows only while the server's camera lets the player's effects through.
     */
    public static boolean enabled() {
        return BedrockCameraPosition.playerEffects();
    }
}
