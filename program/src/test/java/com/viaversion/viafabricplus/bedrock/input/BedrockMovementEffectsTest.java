/*
 * Feeds movement payloads through the host's receive path, as a server would, and reads the
 * results back from BedrockMovementEffects by entity id. Each test starts the mods and opens a
 * play connection for entity 7. Frames are advanced by completeFrame and ticks by the host. A
 * disconnect, or a new LocalPlayer on a fresh Connection, stands for leaving the connection.
 */
package com.viaversion.viafabricplus.bedrock.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.draberia.viabedrock.api.model.FlightMovementContext;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.UnderwaterMovementAttribute;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.MovementEffectType;

import example.ClientReset;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Job 9 through the add-on's start: payloads reach BedrockMovementEffects through the receivers
 * its register() puts on each connection.
 */
@ExtendWith(ClientReset.class)
class BedrockMovementEffectsTest {
    private static final int PLAYER = 7;
    /**
     * An entity id with no entity in the level, used to check pruning.
     */
    private static final int GONE = 42;

    @BeforeEach
    void join() throws Exception {
        ClientHost.startMods();
        ClientHost.openPlay(PLAYER);
    }

    @Test
    void receivedGlideBoostAnswersUntilItsDurationRunsOut() {
        // Type GLIDE_BOOST turns on only the glide boost; the dolphin boost stays off.
        deliver(MovementEffect.CHANNEL, MovementEffect.TYPE, glide(PLAYER, MovementEffectType.GLIDE_BOOST.getValue()));
        assertTrue(BedrockMovementEffects.hasGlideBoost(PLAYER));
        assertFalse(BedrockMovementEffects.hasDolphinBoost(PLAYER));
        // Frames 0 to 2 are the effect's three.
        for (int frame = 0; frame <= 2; frame++) {
            // completeFrame returns the number of the frame it finished, here 0, 1 and 2 in turn.
            assertEquals(frame, BedrockMovementEffects.completeFrame());
            assertTrue(BedrockMovementEffects.hasGlideBoost(PLAYER));
        }
        // Completing frame 3 ends the three-frame effect.
        BedrockMovementEffects.completeFrame();
        assertFalse(BedrockMovementEffects.hasGlideBoost(PLAYER));
    }

    @Test
    void eachTickPrunesEntitiesThatLeftTheLevel() {
        // Each entity gets a glide boost, an underwater speed of 0.5 and a flight context.
        deliverAll(PLAYER);
        deliverAll(GONE);
        // The tick drops every entry for GONE, since no entity with that id is in the level, and
        // keeps PLAYER's.
        ClientHost.tick();
        assertFalse(BedrockMovementEffects.hasGlideBoost(GONE));
        assertNull(BedrockMovementEffects.underwaterSpeed(GONE));
        assertNull(BedrockMovementEffects.flightContext(GONE));
        assertTrue(BedrockMovementEffects.hasGlideBoost(PLAYER));
        assertEquals(0.5F, BedrockMovementEffects.underwaterSpeed(PLAYER));
        assertNotNull(BedrockMovementEffects.flightContext(PLAYER));
    }

    @Test
    void disconnectClearsEverything() {
        deliverAll(PLAYER);
        // Disconnecting drops all three kinds of state, even for the player's own id.
        ClientHost.disconnect();
        assertFalse(BedrockMovementEffects.hasGlideBoost(PLAYER));
        assertNull(BedrockMovementEffects.underwaterSpeed(PLAYER));
        assertNull(BedrockMovementEffects.flightContext(PLAYER));
    }

    @Test
    void unknownTypesAndPayloadsForAnEarlierConnectionAreIgnored() {
        // Type 99 is no effect type the code handles, so no boost of any kind is set.
        deliver(MovementEffect.CHANNEL, MovementEffect.TYPE, glide(PLAYER, 99));
        assertFalse(BedrockMovementEffects.hasGlideBoost(PLAYER) || BedrockMovementEffects.hasDolphinBoost(PLAYER) || BedrockMovementEffects.hasGeyserBoost(PLAYER));
        // The client has moved on to another connection while this one still delivers.
        final Minecraft client = Minecraft.getInstance();
        // The new player's listener wraps a fresh Connection, so later payloads on the old one
        // belong to a stale listener.
        client.player = new LocalPlayer(client.level, new ClientPacketListener(new Connection(), client.player.connection.getLocalGameProfile()));
        deliver(MovementEffect.CHANNEL, MovementEffect.TYPE, glide(PLAYER, MovementEffectType.GLIDE_BOOST.getValue()));
        deliver(FlightMovementContext.CHANNEL, FlightMovementContext.TYPE, new FlightMovementContext(PLAYER));
        // Both payloads were dropped, not kept for later.
        assertFalse(BedrockMovementEffects.hasGlideBoost(PLAYER));
        assertNull(BedrockMovementEffects.flightContext(PLAYER));
    }

    /**
     * Lasts 3 frames from frame 0, with no input clock.
     */
    private static MovementEffect glide(final int entityId, final int type) {
        return new MovementEffect(entityId, type, 3, 100L, 0L, 0L, -1L);
    }

    private static void deliverAll(final int entityId) {
        deliver(MovementEffect.CHANNEL, MovementEffect.TYPE, glide(entityId, MovementEffectType.GLIDE_BOOST.getValue()));
        deliver(UnderwaterMovementAttribute.CHANNEL, UnderwaterMovementAttribute.TYPE, new UnderwaterMovementAttribute(entityId, 0.5F));
        deliver(FlightMovementContext.CHANNEL, FlightMovementContext.TYPE, new FlightMovementContext(entityId));
    }

    private static <T> void deliver(final String channel, final Type<T> type, final T value) {
        final ByteBuf buffer = Unpooled.buffer();
        // Encoded with the payload type's own codec, then handed to the host as bytes received on
        // the channel.
        type.write(buffer, value);
        ClientHost.receive(channel, ByteBufUtil.getBytes(buffer));
    }
}
