package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/**
 * The running camera shakes. Shakes of one type add up; each fades out over its duration and is dropped when it
 * ends. The motion of a shake follows from its seed and age alone, so a receiver with the same snapshot shakes the
 * same way.
 */
public final class CameraShakeTimeline {
    /**
     * Offset per unit of intensity: blocks for positional shake, radians for rotational shake.
     */
    private static final float POSITIONAL_SCALE = 0.05F;
    private static final float ROTATIONAL_SCALE = 0.02F;

    private final List<CameraShakeState.Shake> shakes = new ArrayList<>();

    public void apply(final CameraShakeState.Command command, final long seed) {
        if (command.stop()) {
            this.shakes.clear();
            return;
        }
        this.shakes.add(new CameraShakeState.Shake(command.type(), command.intensity(), command.duration(), 0.0F, seed));
    }

    /**
     * Takes the running shakes from a received snapshot, in place of these.
     */
    public void set(final CameraShakeState.Snapshot snapshot) {
        this.shakes.clear();
        this.shakes.addAll(snapshot.shakes());
    }

    public void advance(final double seconds) {
        final List<CameraShakeState.Shake> next = new ArrayList<>(this.shakes.size());
        for (final CameraShakeState.Shake shake : this.shakes) {
            final float age = (float) (shake.age() + seconds);
            if (age < shake.duration()) {
                next.add(new CameraShakeState.Shake(shake.type(), shake.intensity(), shake.duration(), age, shake.seed()));
            }
        }
        this.shakes.clear();
        this.shakes.addAll(next);
    }

    public CameraShakeState.Snapshot snapshot() {
        return new CameraShakeState.Snapshot(this.shakes);
    }

    /**
     * The offset of one channel (0 position in blocks, 1 rotation in radians: x pitch, y yaw) at the present age.
     * Each shake moves each axis as a sine whose frequency (6 to 14 rad/s) and phase come from its seed.
     */
    public Offset offset(final int channel) {
        final float scale = channel == 0 ? POSITIONAL_SCALE : ROTATIONAL_SCALE;
        float x = 0.0F;
        float y = 0.0F;
        float z = 0.0F;
        for (final CameraShakeState.Shake shake : this.shakes) {
            if (shake.type() != channel) continue;
            final SplittableRandom random = new SplittableRandom(shake.seed());
            final float amplitude = shake.current() * scale;
            x += amplitude * wave(random, shake.age());
            y += amplitude * wave(random, shake.age());
            z += amplitude * wave(random, shake.age());
        }
        return new Offset(x, y, z);
    }

    private static float wave(final SplittableRandom random, final float age) {
        final double frequency = 6.0 + random.nextDouble() * 8.0;
        final double phase = random.nextDouble() * Math.PI * 2.0;
        return (float) Math.sin(age * frequency + phase);
    }

    public record Offset(float x, float y, float z) {
    }
}
