/*
 * Turns decoded camera instructions into a CameraPositionState snapshot and keeps the latest state
 * plus per-preset position and rotation overrides. For a set section, apply resolves the preset
 * through the registry and merges the instruction's position, rotation or facing point into that
 * preset's stored overrides, falling back to the preset's own coordinates. A clear section without
 * a set switches to local mode. Each accepted instruction raises the sequence number by one, and
 * resetPresets drops the overrides while leaving the current state in place.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;

public final class CameraPositionController {
    /**
     * Keyed by preset index and kept across calls, so a later set that carries only a rotation
     * still uses a position given earlier for the same preset.
     */
    private final Map<Long, Overrides> overrides = new HashMap<>();
    private CameraPositionState state = CameraPositionState.EMPTY;

    public CameraPositionState state() {
        return this.state;
    }

    public void resetPresets() {
        this.overrides.clear();
    }

    /**
     * Returns true only when the state was replaced; set takes precedence over clear, and any
     * other section alone returns false. An unresolved preset, an unsupported base or an
     * out-of-range ease throws before the map or state is touched, leaving both unchanged.
     */
    public boolean apply(final CameraInstruction instruction, final CameraPresetRegistry registry) {
        if (instruction.set() != null) {
            final CameraInstruction.SetCamera set = instruction.set();
            final CameraPresetRegistry.Resolved resolved = registry.get(set.preset());
            if (resolved == null) throw new IllegalArgumentException("Unresolved camera preset index " + set.preset());
            final CameraPositionState.Mode mode = switch (resolved.base()) {
                case FIRST_PERSON -> CameraPositionState.Mode.FIRST_PERSON;
                case THIRD_PERSON -> CameraPositionState.Mode.THIRD_PERSON;
                case THIRD_PERSON_FRONT -> CameraPositionState.Mode.THIRD_PERSON_FRONT;
                case FREE -> CameraPositionState.Mode.FREE;
                default -> throw new IllegalArgumentException("Unsupported camera base " + resolved.base());
            };
            final CameraPreset preset = resolved.preset();
            Overrides values = this.overrides.getOrDefault(set.preset(), Overrides.EMPTY);
            if (set.position() != null) values = new Overrides(vector(set.position()), values.rotation);
            if (set.rotation() != null) values = new Overrides(values.position, set.rotation());
            final CameraPose.Vector defaultPosition = new CameraPose.Vector(value(preset.posX()), value(preset.posY()), value(preset.posZ()));
            final CameraInstruction.Vec2 defaultRotation = new CameraInstruction.Vec2(value(preset.rotX()), value(preset.rotY()));
            if (set.facing() != null) {
                // Turn the camera toward the facing point, keeping the previous angle when the direction is degenerate
                final CameraPose.Vector from = values.position != null ? values.position : defaultPosition;
                final CameraInstruction.Vec2 previous = values.rotation != null ? values.rotation : defaultRotation;
                // Direction from the camera position (override or preset default) to the facing
                // point.
                final CameraPose.Vector delta = vector(set.facing()).subtract(from);
                float yaw = previous.y();
                float pitch = previous.x();
                final float horizontalSquared = delta.x() * delta.x() + delta.z() * delta.z();
                final float horizontal = (float) Math.sqrt(horizontalSquared);
                // Yaw is kept when the horizontal distance is under 0.01. Example: from origin
                // facing (1, 0, 1), horizontal is about 1.414 and yaw is -atan2(1, 1) in degrees,
                // which is -45.
                if (horizontal >= 0.01F) {
                    yaw = -(float) Math.atan2(delta.x(), delta.z()) * 57.295776F;
                }
                // Pitch is kept only when the whole distance is under 0.01 (squared 1.0E-4);
                // facing (0, 5, 0) from origin keeps yaw but gives pitch -atan2(5, 0), which is
                // -90 degrees.
                if (horizontalSquared + delta.y() * delta.y() >= 1.0E-4F) {
                    pitch = -(float) Math.atan2(delta.y(), horizontal) * 57.295776F;
                }
                // Vec2 holds pitch in x and yaw in y, the order the state constructor reads them
                // in.
                values = new Overrides(values.position, new CameraInstruction.Vec2(pitch, yaw));
            }
            // Defaults discards every override, including one just computed from facing, and the
            // empty overrides are stored, so later sets for this preset start from preset values
            // again.
            if (Boolean.TRUE.equals(set.defaults())) values = Overrides.EMPTY;
            final CameraPose.Vector position = values.position != null ? values.position : defaultPosition;
            final CameraInstruction.Vec2 rotation = values.rotation != null ? values.rotation : defaultRotation;
            final float duration = set.ease() != null ? set.ease().duration() : 0.0F;
            final int easing = set.ease() != null ? set.ease().type() : 0;
            // With no ease the index is 0 and the duration 0; otherwise the unsigned byte type
            // must be a valid CameraEase ordinal.
            if (easing < 0 || easing >= CameraEase.values().length) {
                throw new IllegalArgumentException("Unsupported camera ease " + easing);
            }
            final CameraPositionState next = new CameraPositionState(
                this.state.sequence() + 1L,
                0.0F,
                true,
                mode,
                position,
                rotation.x(),
                rotation.y(),
                duration,
                CameraEase.values()[easing],
                preset.playerEffects() != null ? preset.playerEffects() : mode != CameraPositionState.Mode.FREE,
                Integer.valueOf(1).equals(preset.audioListener())
            );
            this.overrides.put(set.preset(), values);
            this.state = next;
            return true;
        }
        if (Boolean.TRUE.equals(instruction.clear())) {
            // Clear resets to local mode at the origin with zero rotation and duration, linear
            // ease and effects on, but keeps the per-preset overrides.
            this.state = new CameraPositionState(this.state.sequence() + 1L, 0.0F, true, CameraPositionState.Mode.LOCAL, CameraPose.Vector.ZERO, 0.0F, 0.0F, 0.0F, CameraEase.LINEAR, true, false);
            return true;
        }
        return false;
    }

    /**
     * A preset coordinate or angle that is absent counts as 0.
     */
    private static float value(final Float value) {
        return value == null ? 0.0F : value;
    }

    private static CameraPose.Vector vector(final CameraInstruction.Vec3 v) {
        return new CameraPose.Vector(v.x(), v.y(), v.z());
    }

    private record Overrides(CameraPose.Vector position, CameraInstruction.Vec2 rotation) {
        private static final Overrides EMPTY = new Overrides(null, null);
    }
}
