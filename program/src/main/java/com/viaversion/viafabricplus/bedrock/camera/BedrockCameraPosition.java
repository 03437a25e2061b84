/*
 * Keeps the client camera in step with camera snapshots sent by the server. A snapshot arrives
 * through the receiver that register installs, is filtered by sequence in accept and waits in a
 * queue. On each rendered frame, beginFrame, perspective and frame run in that order, and frame
 * moves the queued snapshots into the current state and eases the shared timeline toward the
 * target pose. All state is static, and clear resets it so the next connection starts again from
 * sequence -1.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.CameraAudioListener;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPoseTimeline;
import net.draberia.viabedrock.api.model.CameraPositionState;

public final class BedrockCameraPosition {
    private static final CameraPoseTimeline TIMELINE = new CameraPoseTimeline();
    private static final Deque<CameraPositionState> PENDING = new ArrayDeque<>();

    private static CameraPositionState state = CameraPositionState.EMPTY;
    private static CameraPose rendered;
    /**
     * Highest sequence that accept has let through, which is -1 after a reset, so a first snapshot
     * with sequence 0 or higher is kept.
     */
    private static long acceptedSequence = -1;
    private static long appliedSequence = -1;
    private static long previousFrame = 0;
    /**
     * True from beginFrame until frame runs, so perspective judges by the snapshot about to be
     * applied rather than by the pose already rendered.
     */
    private static boolean preparingTarget = false;
    private static float partialTick = 0;

    private BedrockCameraPosition() {
    }

    /**
     * Snapshots reach accept through a receiver put on each connection; a payload whose listener is no longer the
     * current connection is ignored. Every snapshot goes when a connection ends.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(CameraPositionPayload.TYPE, CameraPositionPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) ->
            ClientPlayNetworking.registerReceiver(CameraPositionPayload.TYPE, (payload, context) -> {
                if (context.client().getConnection() == listener) {
                    accept(payload.state());
                }
            }));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> clear());
    }

    public static void accept(final CameraPositionState snapshot) {
        // Duplicate snapshots and ones older than an accepted snapshot are dropped: once 5 has
        // been accepted, a late 3 or a repeated 5 is ignored.
        if (snapshot.sequence() <= acceptedSequence) {
            return;
        }
        acceptedSequence = snapshot.sequence();
        PENDING.addLast(snapshot);
    }

    public static void clear() {
        PENDING.clear();
        state = CameraPositionState.EMPTY;
        rendered = null;
        acceptedSequence = appliedSequence = -1;
        previousFrame = 0;
        preparingTarget = false;
        partialTick = 0;
    }

    public static void beginFrame(final float tickDelta) {
        partialTick = tickDelta;
        preparingTarget = true;
    }

    /**
     * Whether the server's camera lets the player's own effects, such as camera shake, through.
     */
    public static boolean playerEffects() {
        return state.playerEffects();
    }

    public static CameraAudioListener playerListener() {
        final var player = Minecraft.getInstance().player;
        // No separate listener is given when the camera is LOCAL, when player audio is off or when
        // no player exists; otherwise sound is heard at the player's eye, interpolated by the
        // frame's partial tick.
        if (state.mode() == CameraPositionState.Mode.LOCAL || !state.playerAudio() || player == null) {
            return null;
        }
        final var position = player.getEyePosition(partialTick);
        return CameraAudioListener.player(
            new CameraPose.Vector((float) position.x, (float) position.y, (float) position.z),
            player.getXRot(), player.getYRot()
        );
    }

    public static CameraType perspective(final CameraType local) {
        // Before frame runs, the mode of the newest queued snapshot is used; after it runs, the
        // rendering mode that frame stored as an ordinal in the last pose is used, or LOCAL when
        // there is none.
        final var mode = preparingTarget
            ? (PENDING.isEmpty() ? state : PENDING.getLast()).mode()
            : state.mode() == CameraPositionState.Mode.LOCAL || rendered == null
                ? CameraPositionState.Mode.LOCAL
                : CameraPositionState.Mode.values()[rendered.renderingMode()];
        // A FREE camera counts as LOCAL while the target is still being prepared, and as third
        // person from behind once it has been rendered.
        return switch (preparingTarget && mode == CameraPositionState.Mode.FREE
            ? CameraPositionState.Mode.LOCAL
            : mode) {
            case LOCAL -> local;
            case FIRST_PERSON -> CameraType.FIRST_PERSON;
            case THIRD_PERSON, FREE -> CameraType.THIRD_PERSON_BACK;
            case THIRD_PERSON_FRONT -> CameraType.THIRD_PERSON_FRONT;
        };
    }

    public static CameraPose frame(final CameraPose normal) {
        preparingTarget = false;
        final var now = System.nanoTime();
        // Seconds since the previous frame; the first frame after a reset gets 0, and a negative
        // difference is clamped to 0.
        final var delta = previousFrame == 0 ? 0 : Math.max(0, (now - previousFrame) / 1_000_000_000F);
        previousFrame = now;
        var changed = false;
        while (!PENDING.isEmpty()) {
            final var snapshot = PENDING.removeFirst();
            state = snapshot;
            if (snapshot.mode() != CameraPositionState.Mode.LOCAL) {
                // Only a live snapshot that directly follows the last applied one eases over its
                // duration: with 4 applied, 5 animates, while 7 jumps at once with duration 0.
                final var continuous = snapshot.live() && snapshot.sequence() == appliedSequence + 1;
                TIMELINE.begin(
                    rendered == null ? normal : rendered,
                    continuous ? snapshot.duration() : 0,
                    snapshot.ease()
                );
            }
            appliedSequence = snapshot.sequence();
            changed = true;
        }
        // In LOCAL mode the vanilla pose is kept so a later transition starts from it, and null
        // tells the caller to keep its own camera.
        if (state.mode() == CameraPositionState.Mode.LOCAL) {
            rendered = normal;
            return null;
        }
        // FREE takes its position and angles from the server but keeps the local field of view;
        // the other modes follow the vanilla pose and only tag it with their mode.
        final var target = state.mode() == CameraPositionState.Mode.FREE
            ? CameraPose.fromDegrees(state.position(), state.pitch(), state.yaw(), normal.fov(), CameraPositionState.Mode.FREE.ordinal())
            : new CameraPose(normal.position(), normal.orientation(), normal.fov(), state.mode().ordinal());
        // A frame that has just begun a transition advances it by 0, so the transition starts from
        // its first point.
        rendered = TIMELINE.advance(changed ? 0 : delta, target, null);
        return rendered;
    }
}
