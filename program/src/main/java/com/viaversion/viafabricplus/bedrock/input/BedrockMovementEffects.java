/*
 * Keeps per-entity movement data that the server sends: effects in a timeline, underwater speeds
 * and flight contexts. `register` declares the three clientbound payloads and installs their
 * receivers on each connection. It clears everything on disconnect and, every tick, drops entries
 * whose entity is gone. The static getters let movement code query this state by entity id.
 */
package com.viaversion.viafabricplus.bedrock.input;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.draberia.viabedrock.api.model.FlightMovementContext;
import net.draberia.viabedrock.api.model.MovementEffectTimeline;

import org.jetbrains.annotations.Nullable;

public final class BedrockMovementEffects {
    /**
     * Holds movement effects (glide, dolphin and geyser boosts) and also tracks the frame counter.
     */
    private static final MovementEffectTimeline TIMELINE = new MovementEffectTimeline();
    /**
     * Keyed by entity id; a later payload for the same id overwrites the speed.
     */
    private static final Map<Integer, Float> UNDERWATER_SPEEDS = new HashMap<>();
    /**
     * Keyed by entity id, like the speeds map.
     */
    private static final Map<Integer, FlightMovementContext> FLIGHT_CONTEXTS = new HashMap<>();

    private BedrockMovementEffects() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(MovementEffectPayload.TYPE, MovementEffectPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(UnderwaterMovementPayload.TYPE, UnderwaterMovementPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FlightMovementPayload.TYPE, FlightMovementPayload.CODEC);
        // Receivers are registered per connection, and the listener comparison drops payloads that
        // arrive once the client has moved to another connection.
        ClientPlayConnectionEvents.INIT.register((listener, client) ->
            ClientPlayNetworking.registerReceiver(MovementEffectPayload.TYPE, (payload, context) -> {
                if (context.client().getConnection() == listener) {
                    TIMELINE.accept(payload.effect());
                }
            }));
        ClientPlayConnectionEvents.INIT.register((listener, client) ->
            ClientPlayNetworking.registerReceiver(UnderwaterMovementPayload.TYPE, (payload, context) -> {
                if (context.client().getConnection() == listener) {
                    UNDERWATER_SPEEDS.put(payload.attribute().entityId(), payload.attribute().speed());
                }
            }));
        ClientPlayConnectionEvents.INIT.register((listener, client) ->
            ClientPlayNetworking.registerReceiver(FlightMovementPayload.TYPE, (payload, context) -> {
                if (context.client().getConnection() == listener) {
                    FLIGHT_CONTEXTS.put(payload.context().entityId(), payload.context());
                }
            }));
        // Clears all three stores so nothing from one server leaks into the next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            TIMELINE.clear();
            UNDERWATER_SPEEDS.clear();
            FLIGHT_CONTEXTS.clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.level == null) return;
            // The local player is matched by id directly, because it counts as present even when
            // the level lookup does not return it.
            final IntPredicate present = id -> client.player != null && client.player.getId() == id
                || client.level.getEntity(id) != null;
            // Runs after each client tick, and only while a level is loaded, so state for
            // despawned entities does not pile up.
            TIMELINE.retainEntities(present);
            UNDERWATER_SPEEDS.keySet().removeIf(id -> !present.test(id));
            FLIGHT_CONTEXTS.keySet().removeIf(id -> !present.test(id));
        });
    }

    /**
     * Returns the timeline's value for the finished frame.
     */
    public static long completeFrame() {
        return TIMELINE.completeFrame();
    }

    public static boolean hasGlideBoost(final int entityId) {
        return TIMELINE.hasGlideBoost(entityId);
    }

    public static boolean hasDolphinBoost(final int entityId) {
        return TIMELINE.hasDolphinBoost(entityId);
    }

    public static boolean hasGeyserBoost(final int entityId) {
        return TIMELINE.hasGeyserBoost(entityId);
    }

    /**
     * Records a geyser boost locally before the server confirms it.
     */
    public static void predictGeyserBoost(final int entityId) {
        TIMELINE.predictGeyserBoost(entityId);
    }

    /**
     * Null when no speed was received for the entity or its entry was pruned.
     */
    public static @Nullable Float underwaterSpeed(final int entityId) {
        return UNDERWATER_SPEEDS.get(entityId);
    }

    /**
     * Null under the same conditions as `underwaterSpeed`.
     */
    public static @Nullable FlightMovementContext flightContext(final int entityId) {
        return FLIGHT_CONTEXTS.get(entityId);
    }
}
