package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The viabedrock:camera_fov payload: the FOV transition as it stood elapsed seconds before sending, and the command
 * that started it, or null for a replayed snapshot. sequence rises once per command.
 */
public record CameraFovState(long sequence, float elapsed, Transition state, Command command) {

    public static final Type<CameraFovState> TYPE = new Type<>(CameraFovState.class) {
        @Override
        public CameraFovState read(final ByteBuf b) {
            if (Types.VAR_INT.readPrimitive(b) != 1) throw new IllegalArgumentException("Unsupported camera fov version");
            final long sequence = b.readLong();
            final float elapsed = b.readFloat();
            final Transition state = new Transition(new Value(b.readFloat(), b.readFloat()), new Value(b.readFloat(), b.readFloat()), b.readFloat(), ease(b.readUnsignedByte()), b.readFloat());
            final Command command = b.readBoolean() ? new Command(b.readFloat(), b.readFloat(), ease(b.readUnsignedByte()), b.readBoolean()) : null;
            if (b.isReadable()) throw new IllegalArgumentException("Unexpected camera fov fields");
            return new CameraFovState(sequence, elapsed, state, command);
        }

        @Override
        public void write(final ByteBuf b, final CameraFovState s) {
            Types.VAR_INT.writePrimitive(b, 1);
            b.writeLong(s.sequence).writeFloat(s.elapsed);
            final Transition t = s.state;
            b.writeFloat(t.from.localShare).writeFloat(t.from.degrees).writeFloat(t.to.localShare).writeFloat(t.to.degrees);
            b.writeFloat(t.duration).writeByte(t.ease.ordinal()).writeFloat(t.time);
            b.writeBoolean(s.command != null);
            if (s.command != null) {
                b.writeFloat(s.command.value).writeFloat(s.command.easeTime).writeByte(s.command.ease.ordinal()).writeBoolean(s.command.clear);
            }
        }
    };

    private static CameraEase ease(final int ordinal) {
        if (ordinal >= CameraEase.values().length) throw new IllegalArgumentException("Invalid camera ease");
        return CameraEase.values()[ordinal];
    }

    /**
     * A field of view as a share of the client's own FOV plus degrees, so that a blend between the client's FOV and
     * a server value stays exact without knowing the client's FOV: LOCAL is all client, a server value none.
     */
    public record Value(float localShare, float degrees) {
        public static final Value LOCAL = new Value(1.0F, 0.0F);

        public Value lerp(final Value to, final float t) {
            return new Value(this.localShare + (to.localShare - this.localShare) * t, this.degrees + (to.degrees - this.degrees) * t);
        }
    }

    /**
     * The FOV eases from from to to over duration seconds; time is how far it is. Once a clear has finished, the
     * client's own FOV applies again and the transition is no longer active.
     */
    public record Transition(Value from, Value to, float duration, CameraEase ease, float time) {
        public static final Transition NONE = new Transition(Value.LOCAL, Value.LOCAL, 0.0F, CameraEase.LINEAR, 0.0F);

        public boolean active() {
            return !this.to.equals(Value.LOCAL) || this.time < this.duration;
        }

        public Value current() {
            return this.duration <= 0.0F || this.time >= this.duration ? this.to : this.from.lerp(this.to, this.ease.apply(this.time / this.duration));
        }
    }

    /**
     * Ease to value degrees over easeTime seconds, or back to the client's FOV when clear is set.
     */
    public record Command(float value, float easeTime, CameraEase ease, boolean clear) {
        public Command {
            if (ease == null || !Float.isFinite(easeTime) || easeTime < 0.0F || !clear && !(Float.isFinite(value) && value > 0.0F)) {
                throw new IllegalArgumentException("Invalid camera fov command");
            }
        }
    }
}
