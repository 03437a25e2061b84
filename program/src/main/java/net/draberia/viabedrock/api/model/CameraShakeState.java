package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * The viabedrock:camera_shake payload: the shakes running when it was sent (elapsed seconds after the last command)
 * and the command that caused it, or null for a replayed snapshot. sequence rises once per command.
 */
public record CameraShakeState(long sequence, float elapsed, Snapshot snapshot, Command command) {

    public static final String CHANNEL = "viabedrock:camera_shake";
    public static final Type<CameraShakeState> TYPE = new Type<>(CameraShakeState.class) {
        @Override
        public CameraShakeState read(final ByteBuf b) {
            if (Types.VAR_INT.readPrimitive(b) != 1) throw new IllegalArgumentException("Unsupported camera shake version");
            final long sequence = b.readLong();
            final float elapsed = b.readFloat();
            final int count = Types.VAR_INT.readPrimitive(b);
            // Each shake takes 21 bytes, so a count above the readable bytes is forged.
            if (count < 0 || count > b.readableBytes()) throw new IllegalArgumentException("Invalid camera shake count");
            final List<Shake> shakes = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                shakes.add(new Shake(b.readUnsignedByte(), b.readFloat(), b.readFloat(), b.readFloat(), b.readLong()));
            }
            final Command command = b.readBoolean() ? new Command(b.readBoolean(), b.readUnsignedByte(), b.readFloat(), b.readFloat()) : null;
            if (b.isReadable()) throw new IllegalArgumentException("Unexpected camera shake fields");
            return new CameraShakeState(sequence, elapsed, new Snapshot(shakes), command);
        }

        @Override
        public void write(final ByteBuf b, final CameraShakeState s) {
            Types.VAR_INT.writePrimitive(b, 1);
            b.writeLong(s.sequence).writeFloat(s.elapsed);
            Types.VAR_INT.writePrimitive(b, s.snapshot.shakes().size());
            for (final Shake shake : s.snapshot.shakes()) {
                b.writeByte(shake.type).writeFloat(shake.intensity).writeFloat(shake.duration).writeFloat(shake.age).writeLong(shake.seed);
            }
            b.writeBoolean(s.command != null);
            if (s.command != null) {
                b.writeBoolean(s.command.stop).writeByte(s.command.type).writeFloat(s.command.intensity).writeFloat(s.command.duration);
            }
        }
    };

    /**
     * Stop clears every shake and carries zeros. Add starts one shake of a type (0 positional, 1 rotational) with an
     * intensity and a duration in seconds, both finite and above 0.
     */
    public record Command(boolean stop, int type, float intensity, float duration) {
        public Command {
            if (!stop && (type < 0 || type > 1 || !Float.isFinite(intensity) || intensity <= 0.0F || !Float.isFinite(duration) || duration <= 0.0F)) {
                throw new IllegalArgumentException("Invalid camera shake command");
            }
        }
    }

    /**
     * One running shake: its type, full intensity and duration, its age in seconds, and the seed of its motion.
     */
    public record Shake(int type, float intensity, float duration, float age, long seed) {

        /**
         * The intensity fades linearly to 0 over the duration.
         */
        public float current() {
            return this.age >= this.duration ? 0.0F : this.intensity * (1.0F - this.age / this.duration);
        }
    }

    public record Snapshot(List<Shake> shakes) {
        public Snapshot {
            shakes = List.copyOf(shakes);
        }

        public float positional() {
            return this.sum(0);
        }

        public float rotational() {
            return this.sum(1);
        }

        private float sum(final int type) {
            float sum = 0.0F;
            for (final Shake shake : this.shakes) {
                if (shake.type() == type) sum += shake.current();
            }
            return sum;
        }
    }
}
