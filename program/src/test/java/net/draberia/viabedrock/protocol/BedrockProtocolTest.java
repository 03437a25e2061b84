/*
 * Runs BedrockProtocol the way a host does. Each test pushes Bedrock packet bodies through
 * receiveClientbound and sends minecraft:register payloads through receiveServerbound. It then
 * checks the CameraEffectsStorage state or the custom payloads captured by the outbound hook. The
 * tests cover the camera preset registry, shake, instruction, fade and field of view payloads, and
 * movement effects, plus the cases that must send nothing or throw. Each test instance gets a
 * fresh protocol, connection and sent list, and connect puts the connection in play state before
 * anything is received.
 */
package net.draberia.viabedrock.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketType;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;
import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraFadeState;
import net.draberia.viabedrock.api.model.CameraFovState;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.model.CameraInstruction;
import net.draberia.viabedrock.protocol.model.CameraPreset;
import net.draberia.viabedrock.protocol.model.CameraPresetRegistry;
import net.draberia.viabedrock.protocol.storage.CameraEffectsStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The translator's jobs 1-4 as the host runs them: Bedrock bytes into BedrockProtocol, storage state and sent payloads
 * out.
 */
class BedrockProtocolTest {
    /**
     * There are three presets: a root named minecraft:free, example:overhead inheriting from it
     * with some fields set, and example:lost, whose parent example:missing is not in the list and
     * so cannot resolve.
     */
    private static final List<CameraPreset> PRESETS = List.of(
        new CameraPreset("minecraft:free", "", null, null, null, null, null, null, null),
        new CameraPreset("example:overhead", "minecraft:free", 1.0F, 80.0F, null, 90.0F, null, 1, false),
        new CameraPreset("example:lost", "example:missing", null, null, null, null, null, null, null)
    );
    /**
     * PRESETS in the protocol 2193 layout, with fields the translator drops set on example:overhead: rotation speed,
     * snap, a rotation limit, entity offset, aim assist, control scheme, inherited and starting rotation.
     */
    private static final String PRESETS_BODY = "03"
        + "0e6d696e6563726166743a667265650000000000000000000000000000000000000000000000"
        + "106578616d706c653a6f766572686561640e6d696e6563726166743a66726565010000803f010000a04200010000b44200010000c03f"
        + "01010001000034c200003442000000010000000000000040000000000000000101010001010b6578616d706c653a61696d0102000100"
        + "0000410101010100000000000034430c6578616d706c653a6c6f73740f6578616d706c653a6d697373696e6700000000000000000000"
        + "000000000000000000000000";

    private final BedrockProtocol protocol = new BedrockProtocol();
    private final UserConnection user = new UserConnection();
    private final List<Sent> sent = new ArrayList<>();

    @BeforeAll
    static void platform() {
        ViaBedrock.init(() -> Logger.getLogger("test"));
    }

    @BeforeEach
    void connect() {
        this.user.getProtocolInfo().setState(State.PLAY);
        this.protocol.init(this.user);
        // Every packet the protocol sends is recorded with its type and body for payload to
        // search.
        this.user.setOutbound((type, body) -> this.sent.add(new Sent(type, body)));
    }

    @Test
    void presetsFillTheRegistry() throws Exception {
        // The hex dump is fed in as raw bytes rather than written with CameraPreset.LIST_TYPE.
        this.receive(ClientboundBedrockPackets.CAMERA_PRESETS, b -> b.writeBytes(ByteBufUtil.decodeHexDump(PRESETS_BODY)));
        final CameraPresetRegistry registry = this.camera().presets();
        // Presets are looked up by their index in the packet, so 1 is example:overhead.
        final CameraPresetRegistry.Resolved overhead = registry.get(1);
        assertEquals(CameraPresetRegistry.Base.FREE, overhead.base());
        // Matching PRESETS.get(1) exactly means none of the extra fields in the hex body survive
        // into the stored preset.
        assertEquals(PRESETS.get(1), overhead.preset());
        // example:lost has a parent missing from the packet, so it gets no entry and is listed as
        // unresolved instead.
        assertNull(registry.get(2));
        assertEquals(List.of("example:lost"), registry.unresolved());
    }

    @Test
    void shakeStopClearsTheShakes() throws Exception {
        this.register(CameraShakeState.CHANNEL);
        // The arguments after the two floats are type then action; action 0 adds a shake and
        // action 1 stops, as this test pairs them.
        this.shake(0.5F, 2.0F, 1, 0);
        final CameraShakeState added = this.payload(CameraShakeState.CHANNEL, CameraShakeState.TYPE);
        this.shake(0.0F, 0.0F, 0, 1);
        final CameraShakeState stopped = this.payload(CameraShakeState.CHANNEL, CameraShakeState.TYPE);
        assertTrue(stopped.command().stop());
        assertEquals(List.of(), stopped.snapshot().shakes());
        // Each sent shake state carries a sequence number, which the stop advances by exactly one
        // over the add.
        assertEquals(added.sequence() + 1, stopped.sequence());
    }

    @Test
    void instructionDrivesPositionFadeAndFovAndIsReplayedAfterJoin() throws Exception {
        this.receive(ClientboundBedrockPackets.CAMERA_PRESETS, b -> CameraPreset.LIST_TYPE.write(b, PRESETS));
        // Selects preset index 1 before any channel is registered, so nothing is sent yet.
        this.instruction(new CameraInstruction(set(1), null, null, null, null, null, null, null, null));
        assertEquals(List.of(), this.sent);
        this.register(CameraPositionState.CHANNEL, "viabedrock:camera_fade", "viabedrock:camera_fov");
        // Registering the channels makes the protocol send the stored camera state, so the earlier
        // instruction's free camera arrives now.
        assertEquals(CameraPositionState.Mode.FREE, this.payload(CameraPositionState.CHANNEL, CameraPositionState.TYPE).mode());

        // Fade times are three floats, and the middle one, 1.0, is what the payload reports as
        // hold.
        final CameraInstruction.Fade fade = new CameraInstruction.Fade(new CameraInstruction.Times(0.5F, 1.0F, 0.5F), null);
        final CameraInstruction.FieldOfView fov = new CameraInstruction.FieldOfView(60.0F, 1.0F, "in_out_sine", false);
        this.instruction(new CameraInstruction(null, null, fade, null, null, fov, null, null, null));
        assertEquals(1.0F, this.payload("viabedrock:camera_fade", CameraFadeState.TYPE).hold());
        assertEquals(new CameraFovState.Command(60.0F, 1.0F, CameraEase.IN_OUT_SINE, false), this.payload("viabedrock:camera_fov", CameraFovState.TYPE).command());

        // An instruction with only its second field set to true switches the position mode to
        // LOCAL and also sends a field of view clear.
        this.instruction(new CameraInstruction(null, true, null, null, null, null, null, null, null));
        assertEquals(CameraPositionState.Mode.LOCAL, this.payload(CameraPositionState.CHANNEL, CameraPositionState.TYPE).mode());
        assertTrue(this.payload("viabedrock:camera_fov", CameraFovState.TYPE).command().clear());
    }

    @Test
    void unknownRuntimeIdOrSilentClientSendsNothing() throws Exception {
        final Entity player = new Entity(1L, 100);
        this.user.get(EntityTracker.class).setClientPlayer(player);
        // This effect targets the client player's runtime id, but no channel is registered yet, so
        // nothing goes out.
        this.movementEffect(1L);
        this.register(MovementEffect.CHANNEL);
        // After registration, runtime id 7 matches no known entity, so again nothing is sent.
        this.movementEffect(7L);
        assertEquals(List.of(), this.sent);
    }

    @Test
    void invalidShakeValuesAreDropped() throws Exception {
        this.register(CameraShakeState.CHANNEL);
        // Registration itself may send payloads, so the list is cleared before the shakes are
        // checked.
        this.sent.clear();
        // An Add with a value out of range, and an action that is neither Add nor Stop.
        this.shake(0.5F, Float.NaN, 1, 0);
        this.shake(0.5F, 2.0F, 1, 9);
        assertEquals(List.of(), this.sent);
    }

    @Test
    void trailingBytesFailThePacket() {
        // One valid preset followed by a stray byte: the packet must be read to its exact end or
        // be rejected.
        assertThrows(IllegalArgumentException.class, () -> this.receive(ClientboundBedrockPackets.CAMERA_PRESETS, b -> {
            CameraPreset.LIST_TYPE.write(b, PRESETS.subList(0, 1));
            b.writeByte(0);
        }));
        // The failed packet leaves the registry at its initial EMPTY instance.
        assertSame(CameraPresetRegistry.EMPTY, this.camera().presets());
        // The shake body here is two floats and three bytes, one byte more than the shake helper
        // writes.
        assertThrows(IllegalArgumentException.class, () -> this.receive(ClientboundBedrockPackets.CAMERA_SHAKE, b -> b.writeFloatLE(0.5F).writeFloatLE(2.0F).writeByte(1).writeByte(0).writeByte(0)));
        assertThrows(IllegalArgumentException.class, () -> this.receive(ClientboundBedrockPackets.CAMERA_INSTRUCTION, b -> {
            CameraInstruction.TYPE.write(b, new CameraInstruction(null, true, null, null, null, null, null, null, null));
            b.writeByte(0);
        }));
        assertThrows(IllegalArgumentException.class, () -> this.receive(ClientboundBedrockPackets.MOVEMENT_EFFECT, b -> b.writeBytes(effectBody(1L)).writeByte(0)));
    }

    @Test
    void nothingIsSentBeforeJoinOrOnAnUnregisteredChannel() throws Exception {
        this.shake(0.5F, 2.0F, 1, 0);
        assertEquals(List.of(), this.sent);
        this.register("viabedrock:camera_fade");
        this.sent.clear();
        // Only the fade channel is registered, and a shake is not sent on it.
        this.shake(0.5F, 2.0F, 0, 0);
        assertEquals(List.of(), this.sent);
    }

    @Test
    void invalidPresetsKeepTheEarlierRegistry() throws Exception {
        this.receive(ClientboundBedrockPackets.CAMERA_PRESETS, b -> CameraPreset.LIST_TYPE.write(b, PRESETS));
        final CameraPresetRegistry registry = this.camera().presets();
        // A list naming minecraft:free twice is refused as a whole, and the registry stays the
        // same instance.
        this.receive(ClientboundBedrockPackets.CAMERA_PRESETS, b -> CameraPreset.LIST_TYPE.write(b, List.of(PRESETS.get(0), PRESETS.get(0))));
        assertSame(registry, this.camera().presets());
    }

    private CameraEffectsStorage camera() {
        return this.user.get(CameraEffectsStorage.class);
    }

    /**
     * Builds a SetCamera that names only a preset index; every other field is null or false.
     */
    private static CameraInstruction.SetCamera set(final long preset) {
        return new CameraInstruction.SetCamera(preset, null, null, null, null, null, null, null, false);
    }

    private void receive(final PacketType type, final Consumer<ByteBuf> body) throws Exception {
        final ByteBuf buffer = Unpooled.buffer();
        body.accept(buffer);
        this.protocol.receiveClientbound(this.user, type, buffer);
    }

    private void shake(final float intensity, final float duration, final int type, final int action) throws Exception {
        // Shake bodies are two little-endian floats, intensity then duration, followed by a type
        // byte and an action byte.
        this.receive(ClientboundBedrockPackets.CAMERA_SHAKE, b -> b.writeFloatLE(intensity).writeFloatLE(duration).writeByte(type).writeByte(action));
    }

    private void instruction(final CameraInstruction instruction) throws Exception {
        this.receive(ClientboundBedrockPackets.CAMERA_INSTRUCTION, b -> CameraInstruction.TYPE.write(b, instruction));
    }

    private void movementEffect(final long runtimeId) throws Exception {
        this.receive(ClientboundBedrockPackets.MOVEMENT_EFFECT, b -> b.writeBytes(effectBody(runtimeId)));
    }

    /**
     * A glide boost for 40 ticks at server tick 1200.
     */
    private static ByteBuf effectBody(final long runtimeId) {
        final ByteBuf b = Unpooled.buffer();
        // The fields in order are an unsigned VarLong runtime id, VarInt 0, VarInt 40 and an
        // unsigned VarLong 1200.
        BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, runtimeId);
        BedrockTypes.VAR_INT.writePrimitive(b, 0);
        BedrockTypes.VAR_INT.writePrimitive(b, 40);
        BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 1200L);
        return b;
    }

    private void register(final String... channels) throws Exception {
        final ByteBuf body = Unpooled.buffer();
        Types.STRING.write(body, "minecraft:register");
        // Channel names follow the minecraft:register string as UTF-8 joined by NUL bytes, with no
        // length prefix, so the list runs to the end of the body.
        body.writeBytes(String.join("\0", channels).getBytes(StandardCharsets.UTF_8));
        this.protocol.receiveServerbound(this.user, ServerboundPackets26_3.CUSTOM_PAYLOAD, body);
    }

    /**
     * The last payload sent on channel, decoded.
     */
    private <T> T payload(final String channel, final Type<T> type) {
        // Scans newest first so that the latest state on a channel wins.
        for (int i = this.sent.size() - 1; i >= 0; i--) {
            // Reading from a duplicate leaves the stored buffer's reader index alone, so a later
            // call can decode the same packet again.
            final ByteBuf body = this.sent.get(i).body.duplicate();
            // Only custom payloads whose leading string equals the channel match; the rest of the
            // body is decoded with type.
            if (this.sent.get(i).type == ClientboundPackets26_3.CUSTOM_PAYLOAD && Types.STRING.read(body).equals(channel)) {
                return type.read(body);
            }
        }
        throw new AssertionError("Nothing sent on " + channel);
    }

    private record Sent(PacketType type, ByteBuf body) {
    }
}
