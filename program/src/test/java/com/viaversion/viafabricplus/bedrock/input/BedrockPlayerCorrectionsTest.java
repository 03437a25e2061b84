/*
 * Delivers PlayerCorrection payloads through the host and applies them with
 * BedrockPlayerCorrections.apply, as the teleport handling would, then checks the player's ground
 * state. A correction carries an entity id, a teleport id, a further number and a ground flag.
 * Each test changes one condition from the passing case: the teleport id, the entity id, riding,
 * the connection or the target version.
 */
package com.viaversion.viafabricplus.bedrock.input;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.ViaFabricPlus;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.PlayerCorrection;

import example.ClientReset;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Job 10 through the add-on's start: a correction arrives on its channel and the teleport the
 * game handles (the ClientPacketListener mixin) applies it.
 */
@ExtendWith(ClientReset.class)
class BedrockPlayerCorrectionsTest {
    private static final int PLAYER = 7;

    private LocalPlayer player;

    @BeforeEach
    void join() throws Exception {
        ClientHost.startMods();
        ClientHost.openPlay(PLAYER);
        // Set after openPlay so corrections are received on Bedrock; the last test turns it off to
        // see them dropped.
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        this.player = Minecraft.getInstance().player;
    }

    @Test
    void correctionSetsTheGroundStateWhenItsTeleportIsHandled() {
        // receive returns true, so the payload was handled; teleport id 3 in apply matches the
        // correction's 3.
        assertTrue(deliver(new PlayerCorrection(PLAYER, 3, 40L, true)));
        BedrockPlayerCorrections.apply(this.player, 3);
        assertTrue(this.player.onGround());
    }

    @Test
    void otherTeleportsOrEntitiesAndPassengersLeaveTheGroundStateAlone() {
        deliver(new PlayerCorrection(PLAYER, 3, 40L, true));
        // Teleport 4 does not match the pending correction's 3.
        BedrockPlayerCorrections.apply(this.player, 4);
        // The mismatch used the correction up: its own teleport no longer finds it.
        BedrockPlayerCorrections.apply(this.player, 3);
        // A correction for entity 8, which is not the player.
        deliver(new PlayerCorrection(PLAYER + 1, 3, 40L, true));
        BedrockPlayerCorrections.apply(this.player, 3);
        assertFalse(this.player.onGround());

        this.player.startRiding(new AbstractBoat(this.player.level()) {
        });
        // It matches the entity and teleport id, so only the riding differs.
        deliver(new PlayerCorrection(PLAYER, 3, 41L, true));
        BedrockPlayerCorrections.apply(this.player, 3);
        assertFalse(this.player.onGround());
    }

    @Test
    void correctionsForAStaleListenerOrOffBedrockAreDropped() {
        final Minecraft client = Minecraft.getInstance();
        // The client has moved on to another connection while this one still delivers.
        client.player = new LocalPlayer(client.level, new ClientPacketListener(new Connection(), client.player.connection.getLocalGameProfile()));
        // Same entity id as before, so only the listener's connection differs.
        client.player.setId(PLAYER);
        deliver(new PlayerCorrection(PLAYER, 3, 40L, true));
        BedrockPlayerCorrections.apply(client.player, 3);
        assertFalse(client.player.onGround());

        client.player = this.player;
        // Received while off Bedrock; restoring the target before apply does not bring the
        // correction back.
        ViaFabricPlus.api().setTargetVersion(null);
        deliver(new PlayerCorrection(PLAYER, 3, 40L, true));
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        BedrockPlayerCorrections.apply(this.player, 3);
        assertFalse(this.player.onGround());
    }

    private static boolean deliver(final PlayerCorrection correction) {
        final ByteBuf buffer = Unpooled.buffer();
        PlayerCorrection.TYPE.write(buffer, correction);
        // Returns the host's answer so a test can check the payload was accepted.
        return ClientHost.receive(PlayerCorrection.CHANNEL, ByteBufUtil.getBytes(buffer));
    }
}
