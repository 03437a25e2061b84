/*
 * Runs scripted Bedrock packets through an ExampleHost into BedrockProtocol and checks the state
 * the add-on keeps for movement effects, camera shake and camera position. Each test gets a new
 * host, and ClientReset disconnects after each test. Two tests skip the host and deliver encoded
 * payloads straight to ClientHost to check that stale sequences are dropped. Disconnecting clears
 * both the camera frame and the shakes.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraShake;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;

import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Jobs 4, 9 and 13 through both halves, joined as the example host joins them: Bedrock packets into BedrockProtocol,
 * the add-on's state out. The hex bodies are those of the sample scripts.
 */
@ExtendWith(ClientReset.class)
class JoinedProgramTest {
    /**
     * Rotational shake, intensity 0.5 for 2 s.
     */
    private static final String SHAKE = "clientbound CAMERA_SHAKE 0000003f000000400100";
    /**
     * The built-in free camera (no player effects) as preset 0, then preset 0 at (10, 70, 10) facing (10, 64, 20).
     */
    private static final String PRESETS = "clientbound CAMERA_PRESETS 010e6d696e6563726166743a667265650000000000000000000000000000000000000000000000";
    /**
     * Always run after PRESETS, which supplies the preset 0 that this instruction uses.
     */
    private static final String FREE_CAMERA = "clientbound CAMERA_INSTRUCTION 010000000000010000204100008c4200002041000100002041000080420000a041000000000000000000000000";
    /**
     * The client's own camera at the origin, as the Camera mixin wraps it.
     */
    private static final CameraPose NORMAL = CameraPose.fromDegrees(CameraPose.Vector.ZERO, 0.0F, 0.0F, 70.0F, CameraPositionState.Mode.FIRST_PERSON.ordinal());

    /**
     * A new host is made for every test.
     */
    private ExampleHost host;

    @BeforeEach
    void start() throws Exception {
        this.host = new ExampleHost();
    }

    @Test
    void movementEffectForThePlayerAnswersTheAddOnsGlideBoostQuery() throws Exception {
        // The player is set up before the effect is sent; the glide boost query below asks about
        // the same 100.
        this.host.run("player 1 100");
        // An endless glide boost (duration -1) at server tick 1200.
        this.host.run("clientbound MOVEMENT_EFFECT 010001b009");
        assertTrue(BedrockMovementEffects.hasGlideBoost(100));
    }

    @Test
    void cameraShakeReachesBedrockCameraShakeUntilDisconnect() throws Exception {
        this.host.run(SHAKE);
        // The shake's intensity is compared within 0.05 of the sent 0.5.
        assertEquals(0.5F, BedrockCameraShake.advance().snapshot().rotational(), 0.05F);
        assertTrue(BedrockCameraShake.enabled());
        ClientHost.disconnect();
        assertEquals(List.of(), BedrockCameraShake.advance().snapshot().shakes());
    }

    @Test
    void cameraInstructionReachesBedrockCameraPositionUntilDisconnect() throws Exception {
        this.host.run(PRESETS);
        this.host.run(FREE_CAMERA);
        // frame returns the Bedrock camera's pose in place of NORMAL while an instruction is
        // active, and null when none is, as after a disconnect.
        final CameraPose pose = BedrockCameraPosition.frame(NORMAL);
        assertEquals(new CameraPose.Vector(10.0F, 70.0F, 10.0F), pose.position());
        assertEquals(CameraPositionState.Mode.FREE.ordinal(), pose.renderingMode());
        // The angles the Camera mixin hands the game: looking down toward (10, 64, 20), along z.
        final CameraPose.Vector angles = pose.orientation().angles();
        // The angles come back in radians, and 0.017453292 is π/180; from (10, 70, 10) toward (10,
        // 64, 20) the drop is 6 over 10, and atan(6 / 10) ≈ 30.96°, with a negative x meaning
        // down.
        assertEquals(30.96F, -angles.x() / 0.017453292F, 0.01F);
        // Facing along +z makes 180 - yaw a multiple of 360; IEEEremainder folds it into
        // -180..180, so any whole turns compare as 0.
        assertEquals(0.0F, Math.IEEEremainder(180.0F - angles.y() / 0.017453292F, 360.0F), 0.01F);
        // The free preset keeps the player's effects, and so the shake, off.
        assertFalse(BedrockCameraShake.enabled());
        ClientHost.disconnect();
        assertNull(BedrockCameraPosition.frame(NORMAL));
        assertTrue(BedrockCameraShake.enabled());
    }

    @Test
    void cameraPayloadsForAnEarlierConnectionAreIgnored() throws Exception {
        // The client has moved on to another connection while this one still delivers.
        final Minecraft client = Minecraft.getInstance();
        // A new player on a fresh Connection with the same profile, so only the connection differs
        // from the one the host delivers for.
        client.player = new LocalPlayer(client.level, new ClientPacketListener(new Connection(), client.player.connection.getLocalGameProfile()));
        this.host.run(SHAKE);
        this.host.run(PRESETS);
        this.host.run(FREE_CAMERA);
        assertEquals(List.of(), BedrockCameraShake.advance().snapshot().shakes());
        assertNull(BedrockCameraPosition.frame(NORMAL));
    }

    @Test
    void staleCameraSequencesAreDropped() {
        deliver(CameraPositionState.CHANNEL, CameraPositionState.TYPE, free(2L, 10.0F));
        deliver(CameraPositionState.CHANNEL, CameraPositionState.TYPE, free(1L, 20.0F));
        // Sequence 1 is older and sequence 2 is not newer, so x stays at the 10 that the first
        // sequence 2 set.
        deliver(CameraPositionState.CHANNEL, CameraPositionState.TYPE, free(2L, 30.0F));
        assertEquals(10.0F, BedrockCameraPosition.frame(NORMAL).position().x());
        final CameraShakeState.Snapshot shaking = new CameraShakeState.Snapshot(List.of(new CameraShakeState.Shake(1, 0.5F, 2.0F, 0.0F, 1L)));
        deliver(CameraShakeState.CHANNEL, CameraShakeState.TYPE, new CameraShakeState(2L, 0.0F, shaking, null));
        // The empty snapshot has the older sequence 1, so the single shake from sequence 2 stays.
        deliver(CameraShakeState.CHANNEL, CameraShakeState.TYPE, new CameraShakeState(1L, 0.0F, new CameraShakeState.Snapshot(List.of()), null));
        assertEquals(1, BedrockCameraShake.advance().snapshot().shakes().size());
    }

    private static CameraPositionState free(final long sequence, final float x) {
        // A free-mode camera state in which only the sequence and x vary between calls.
        return new CameraPositionState(sequence, 0.0F, true, CameraPositionState.Mode.FREE, new CameraPose.Vector(x, 70.0F, 0.0F), 0.0F, 0.0F, 0.0F, CameraEase.LINEAR, true, false);
    }

    private static <T> void deliver(final String channel, final Type<T> type, final T value) {
        // Encodes the value with its type and hands the bytes to the client as a payload on that
        // channel.
        final ByteBuf buffer = Unpooled.buffer();
        type.write(buffer, value);
        ClientHost.receive(channel, ByteBufUtil.getBytes(buffer));
    }
}
