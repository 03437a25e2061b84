/*
 * Drives the keyboard input path through a started mod host. A serverbound sink decodes each
 * PlayerInput sent on its channel. The keys are captured, filtered by the accepted permissions and
 * turned into a movement vector.
 */
package com.viaversion.viafabricplus.bedrock.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;

import example.ClientReset;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The KeyboardInput mixin's path: the raw keys are sent once per change, then the locks filter
 * them and the movement follows what is left.
 */
@ExtendWith(ClientReset.class)
class BedrockInputPermissionsTest {

    @Test
    void rawKeysAreSentOnChangeAndLockedKeysHeldBack() throws Exception {
        final List<PlayerInput> sent = new ArrayList<>();
        ClientHost.startMods();
        ClientHost.setServerboundSink((channel, bytes) -> {
            if (channel.equals(PlayerInput.CHANNEL)) sent.add(PlayerInput.TYPE.read(Unpooled.wrappedBuffer(bytes)));
        });
        ClientHost.openPlay(7);
        // The server announces the PlayerInput channel through minecraft:register.
        ClientHost.receive("minecraft:register", PlayerInput.CHANNEL.getBytes(StandardCharsets.UTF_8));
        // Input's flags in order are forward, backward, left, right, jump, shift and sprint, so
        // forward, left and jump are held.
        final Input keys = new Input(true, false, true, false, true, false, false);
        // Nothing is sent before the server's permissions make the input state active.
        BedrockInputPermissions.capture(keys);
        BedrockInputPermissions.accept(new PlayerInputPermissions(PlayerInputPermissions.MOVE_LEFT | PlayerInputPermissions.JUMP));
        BedrockInputPermissions.capture(keys);
        BedrockInputPermissions.capture(keys);
        // Two captures of unchanged keys after the permissions arrive yield one packet, carrying
        // all three held keys before any filtering.
        assertEquals(List.of(new PlayerInput(PlayerInput.FORWARD | PlayerInput.LEFT | PlayerInput.JUMP)), sent);

        final Input filtered = BedrockInputPermissions.filter(keys, false);
        // Left and jump, the two flags in the accepted permissions, are removed; forward alone is
        // left.
        assertEquals(new Input(true, false, false, false, false, false, false), filtered);
        final Vec2 movement = BedrockInputPermissions.movement(filtered);
        // Forward alone gives no sideways component and a full forward one.
        assertEquals(0.0F, movement.x);
        assertEquals(1.0F, movement.y);
    }
}
