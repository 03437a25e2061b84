/*
 * Keeps a process-wide store of Bedrock actor snapshots, animations and bounds, fed by incoming
 * messages and read by render code through a UUID, runtime id or unique id. accept does not apply
 * messages directly: it queues them onto the client thread and drops them if clear ran in between
 * or the connection is no longer the current one. clear bumps the generation, empties the store
 * and resets the unique-id flag.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockMolangColor;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeActorStates;
import net.draberia.viabedrock.api.model.NativeAnimationControllers;
import net.draberia.viabedrock.api.model.NativeAnimationMessage;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

public final class BedrockActorState {

    /**
     * A single store shared by every static method here.
     */
    private static final NativeActorStates ACTORS = new NativeActorStates();
    /**
     * Read when accept is called and again inside the task run by Minecraft.execute; clear
     * increments it so that tasks queued earlier are discarded.
     */
    private static volatile long generation;
    /**
     * Set from the latest snapshot in apply and reset by clear.
     */
    private static boolean uniqueIdsAvailable;

    private BedrockActorState() {
    }

    public static void accept(final Connection connection, final NativeActorMessage message) {
        accept(connection, localPlayer -> apply(message, localPlayer));
    }

    public static void accept(final Connection connection, final NativeAnimationMessage message) {
        accept(connection, localPlayer -> ACTORS.apply(message, localPlayer));
    }

    public static void accept(final Connection connection, final NativeActorBoundsMessage message) {
        accept(connection, localPlayer -> ACTORS.apply(message, localPlayer));
    }

    public static NativeActorBoundsMessage bounds(final UUID uuid) {
        return ACTORS.bounds(uuid);
    }

    private static void accept(final Connection connection, final Consumer<UUID> update) {
        // Captured before queuing so the task can tell whether clear ran while it waited.
        final long receivedGeneration = generation;
        Minecraft.getInstance().execute(() -> {
            final ClientPacketListener listener = Minecraft.getInstance().getConnection();
            // The update is dropped if clear ran since, the connection closed, there is no packet
            // listener, or the listener belongs to another connection.
            if (generation != receivedGeneration
                || !connection.isConnected()
                || listener == null
                || listener.getConnection() != connection
            ) {
                return;
            }

            // The local player's profile id is handed to the update as the local-player UUID.
            update.accept(listener.getLocalGameProfile().id());
        });
    }

    static void apply(final NativeActorMessage message, final UUID localPlayer) {
        if (message instanceof NativeActorMessage.Snapshot snapshot) {
            // Each snapshot overwrites the flag, so the most recent snapshot decides whether
            // unique ids are reported.
            uniqueIdsAvailable = snapshot.uniqueId() != null;
        }
        ACTORS.apply(message, localPlayer);
    }

    public static NativeActorMessage.Snapshot state(final UUID uuid) {
        return ACTORS.get(uuid);
    }

    public static NativeActorMessage.Snapshot stateByRuntimeId(final long runtimeId) {
        return ACTORS.getByRuntimeId(runtimeId);
    }

    public static boolean supportsUniqueIds() {
        return uniqueIdsAvailable;
    }

    public static UUID uuidByUniqueId(final long uniqueId) {
        return ACTORS.uuidByUniqueId(uniqueId);
    }

    public static UUID lifetime(final UUID uuid) {
        final NativeActorMessage.Snapshot state = state(uuid);
        return state == null ? null : state.lifetime();
    }

    public static NativeAnimationControllers animations(final UUID uuid) {
        return ACTORS.animations(uuid);
    }

    public static boolean isCharging(final UUID uuid) {
        final NativeActorMessage.Snapshot state = state(uuid);
        return state != null && state.flags().contains(ActorFlags.CHARGING);
    }

    public static boolean isBlocking(final UUID uuid, final boolean javaBlocking) {
        final NativeActorMessage.Snapshot state = state(uuid);
        // With no state, Java's own blocking value is used; with state, the Bedrock BLOCKING flag
        // wins even when it is absent.
        return state == null ? javaBlocking : state.flags().contains(ActorFlags.BLOCKING);
    }

    public static void tick() {
        ACTORS.tick();
    }

    public static float shieldBlockingBob(final UUID uuid, final float frameAlpha) {
        return ACTORS.shieldBlockingBob(uuid, frameAlpha);
    }

    public static BedrockMolangColor spellColor(final UUID uuid, final UUID lifetime) {
        final NativeActorMessage.Snapshot state = state(uuid);
        // ZERO is also returned when the stored lifetime differs from the one the caller holds, so
        // a snapshot from another lifetime never lends its colour.
        return state == null || !state.lifetime().equals(lifetime) || state.spellColor() == null
            ? BedrockMolangColor.ZERO
            : BedrockMolangColor.fromArgb(state.spellColor());
    }

    public static void clear() {
        // Incrementing first makes any task already queued see a changed generation and return
        // without touching the emptied store.
        generation++;
        ACTORS.clear();
        uniqueIdsAvailable = false;
    }

}
