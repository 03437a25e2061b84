/*
 * Keeps per-connection camera state for fade, field of view, shake and position, and sends it to
 * the client as custom payloads on viabedrock channels. apply takes a camera instruction, advances
 * each timeline by the time since its own last update, applies the new command and sends the
 * result; shake commands arrive separately through applyShake. Each effect keeps a System.nanoTime
 * stamp, and fov and shake also carry a sequence counter that goes up once per new command.
 * Nothing is sent until markJoined has run, the connection is in PLAY and the client has
 * registered the channel, and sendSnapshot resends all four states.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.concurrent.ThreadLocalRandom;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraFadeState;
import net.draberia.viabedrock.api.model.CameraFadeTimeline;
import net.draberia.viabedrock.api.model.CameraFovState;
import net.draberia.viabedrock.api.model.CameraFovTimeline;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.CameraShakeTimeline;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.CameraInstruction;
import net.draberia.viabedrock.protocol.model.CameraPositionController;
import net.draberia.viabedrock.protocol.model.CameraPresetRegistry;

public final class CameraEffectsStorage extends StoredObject {
    private final CameraFadeTimeline fade = new CameraFadeTimeline();
    /**
     * A zero stamp means no fade has been applied yet, which elapsed turns into 0 seconds rather
     * than the time since the clock's origin.
     */
    private long fadeUpdatedAt;
    private final CameraFovTimeline fov = new CameraFovTimeline();
    private long fovUpdatedAt;
    /**
     * Goes up once per fov command and goes out with every fov payload, so a snapshot repeats the
     * sequence of the last command instead of starting a new one.
     */
    private long fovSequence;
    private final CameraShakeTimeline shake = new CameraShakeTimeline();
    private long shakeUpdatedAt;
    private long shakeSequence;
    /**
     * Stays false until markJoined; canSend drops every payload before then.
     */
    private boolean joined;
    private CameraInstruction lastInstruction;
    private final CameraPositionController position = new CameraPositionController();
    private long positionUpdatedAt;
    /**
     * setPresets also resets the controller's presets so that later position instructions resolve
     * against the new registry.
     */
    private CameraPresetRegistry presets = CameraPresetRegistry.EMPTY;

    public CameraEffectsStorage(final UserConnection user) {
        super(user);
    }

    public CameraInstruction lastInstruction() {
        return this.lastInstruction;
    }

    public CameraPresetRegistry presets() {
        return this.presets;
    }

    public void setPresets(final CameraPresetRegistry presets) {
        this.presets = presets;
        this.position.resetPresets();
    }

    public CameraPositionState position() {
        return this.position.state();
    }

    /**
     * The fov command has a set precedence: an explicit fieldOfView wins, then a clear flag
     * produces a clearing command with value 0, ease time 0 and linear ease, and otherwise fov is
     * left alone. Position is always tried last.
     */
    public void apply(final CameraInstruction instruction) {
        this.lastInstruction = instruction;
        final CameraFovState.Command fovCommand;
        if (instruction.fieldOfView() != null) {
            fovCommand = new CameraFovState.Command(instruction.fieldOfView().value(), instruction.fieldOfView().easeTime(), CameraEase.fromName(instruction.fieldOfView().easeType()), instruction.fieldOfView().clear());
        } else if (Boolean.TRUE.equals(instruction.clear())) {
            fovCommand = new CameraFovState.Command(0.0F, 0.0F, CameraEase.LINEAR, true);
        } else {
            fovCommand = null;
        }
        if (instruction.fade() != null) {
            // The timeline is advanced by the time since the previous fade, measured before
            // fadeUpdatedAt moves. Otherwise the new fade would start from a stale point.
            final long now = System.nanoTime();
            this.fade.apply(instruction.fade(), this.elapsed(now));
            this.fadeUpdatedAt = now;
            this.sendFade();
        }
        if (fovCommand != null) {
            final long now = System.nanoTime();
            this.fov.advance(elapsed(this.fovUpdatedAt, now));
            // The new transition starts from the fov that is on screen now, or LOCAL when no
            // timeline is active, so an interrupted ease continues instead of jumping.
            final CameraFovState.Value rendered = this.fov.state().active() ? this.fov.state().current() : CameraFovState.Value.LOCAL;
            this.fov.apply(fovCommand, rendered, CameraFovState.Value.LOCAL);
            this.fovUpdatedAt = now;
            this.fovSequence++;
            this.sendFov(fovCommand);
        }
        this.applyPosition(instruction);
    }

    /**
     * The timestamp and live send happen only when the controller reports a change. An invalid
     * position is logged and dropped, and the fade and fov that apply has already sent stay in
     * effect.
     */
    private void applyPosition(final CameraInstruction instruction) {
        try {
            if (this.position.apply(instruction, this.presets)) {
                this.positionUpdatedAt = System.nanoTime();
                this.sendPosition(true);
            }
        } catch (final IllegalArgumentException exception) {
            ViaBedrock.getPlatform().getLogger().warning("Ignoring camera position: " + exception.getMessage());
        }
    }

    public void markJoined() {
        this.joined = true;
    }

    /**
     * Sends current state with live set to false and no commands, so the client gets where each
     * effect is now rather than a new command; tickShake brings shake up to date first.
     */
    public void sendSnapshot() {
        this.sendPosition(false);
        this.sendFade();
        this.sendFov(null);
        this.tickShake();
        this.sendShake(null);
    }

    /**
     * Existing shakes are advanced to now before the new command is added, and each command gets a
     * fresh random seed.
     */
    public void applyShake(final CameraShakeState.Command command) {
        this.tickShake();
        this.shake.apply(command, ThreadLocalRandom.current().nextLong());
        this.shakeUpdatedAt = System.nanoTime();
        this.shakeSequence++;
        this.sendShake(command);
    }

    public void tickShake() {
        final long now = System.nanoTime();
        // The first tick advances by 0; a tick 250 ms after the previous one advances by 0.25
        // seconds, and a negative gap is clamped to 0.
        this.shake.advance(this.shakeUpdatedAt == 0L ? 0.0 : Math.max(0.0, (now - this.shakeUpdatedAt) / 1.0E9));
        this.shakeUpdatedAt = now;
    }

    private void sendShake(final CameraShakeState.Command command) {
        if (!this.canSend("viabedrock:camera_shake")) return;

        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:camera_shake");
        // shakeUpdatedAt was just set by tickShake or applyShake, so the elapsed time sent here is
        // close to zero.
        packet.write(CameraShakeState.TYPE, new CameraShakeState(this.shakeSequence, this.elapsed(this.shakeUpdatedAt, System.nanoTime()), this.shake.snapshot(), command));
        packet.send(BedrockProtocol.class);
    }

    private void sendFade() {
        if (!this.canSend("viabedrock:camera_fade")) return;

        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:camera_fade");
        packet.write(CameraFadeState.TYPE, this.fade.snapshot(this.elapsed(System.nanoTime())));
        packet.send(BedrockProtocol.class);
    }

    private void sendFov(final CameraFovState.Command command) {
        if (!this.canSend("viabedrock:camera_fov")) return;

        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:camera_fov");
        packet.write(CameraFovState.TYPE, new CameraFovState(this.fovSequence, this.elapsed(this.fovUpdatedAt, System.nanoTime()), this.fov.state(), command));
        packet.send(BedrockProtocol.class);
    }

    private void sendPosition(final boolean live) {
        if (!this.canSend("viabedrock:camera_position")) return;

        final CameraPositionState state = this.position.state();
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:camera_position");
        // The controller's state is copied with two changes: elapsed becomes the time since the
        // last position change, and live is set from the caller.
        packet.write(CameraPositionState.TYPE, new CameraPositionState(state.sequence(), this.elapsed(this.positionUpdatedAt, System.nanoTime()), live, state.mode(), state.position(), state.pitch(), state.yaw(), state.duration(), state.ease(), state.playerEffects(), state.playerAudio()));
        packet.send(BedrockProtocol.class);
    }

    private boolean canSend(final String channel) {
        return this.joined && this.user().getProtocolInfo().getServerState() == State.PLAY && this.user().get(ChannelStorage.class).hasChannel(channel);
    }

    private float elapsed(final long now) {
        return elapsed(this.fadeUpdatedAt, now);
    }

    /**
     * A gap of 1,500,000,000 ns gives 1.5F; a zero stamp gives 0 and a negative gap is clamped to
     * 0.
     */
    private static float elapsed(final long updatedAt, final long now) {
        return updatedAt == 0L ? 0.0F : Math.max(0.0F, (now - updatedAt) / 1000000000.0F);
    }

}
