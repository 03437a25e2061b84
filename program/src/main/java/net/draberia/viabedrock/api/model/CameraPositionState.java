/*
 * Describes one camera position state and the ViaVersion Type that moves it over the channel as
 * format version 1. The format is a VarInt version, then the record fields in declaration order as
 * fixed-width values, with mode and ease sent as unsigned byte ordinals. Decoding rejects any
 * other version, ordinals out of range and leftover bytes. The compact constructor applies one
 * validity check to values built in code and values decoded from the wire.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record CameraPositionState(long sequence, float elapsed, boolean live, Mode mode, CameraPose.Vector position, float pitch, float yaw, float duration, CameraEase ease, boolean playerEffects, boolean playerAudio) {

    public static final String CHANNEL = "viabedrock:camera_position";
    /**
     * Default state whose fields all pass the constructor check, with player effects on and player
     * audio off.
     */
    public static final CameraPositionState EMPTY = new CameraPositionState(0L, 0.0F, false, Mode.LOCAL, CameraPose.Vector.ZERO, 0.0F, 0.0F, 0.0F, CameraEase.LINEAR, true, false);
    public static final Type<CameraPositionState> TYPE = new Type<>(CameraPositionState.class) {
        @Override
        public CameraPositionState read(ByteBuf b) {
            // Only version 1 is accepted, which is the value written at the start of write.
            if (Types.VAR_INT.readPrimitive(b) != 1) throw new IllegalArgumentException("Unsupported camera position version");
            final long sequence = b.readLong();
            final float elapsed = b.readFloat();
            final boolean live = b.readBoolean();
            final int mode = b.readUnsignedByte();
            // The ordinal is range-checked before indexing Mode.values(), so a bad byte fails with
            // a message instead of an index exception; reordering Mode constants changes what
            // every ordinal on the wire means.
            if (mode >= Mode.values().length) throw new IllegalArgumentException("Invalid camera mode");
            final CameraPose.Vector position = new CameraPose.Vector(b.readFloat(), b.readFloat(), b.readFloat());
            final float pitch = b.readFloat();
            final float yaw = b.readFloat();
            final float duration = b.readFloat();
            final int ease = b.readUnsignedByte();
            if (ease >= CameraEase.values().length) throw new IllegalArgumentException("Invalid camera ease");
            // The two trailing readBoolean calls run left to right as constructor arguments,
            // giving playerEffects then playerAudio to match write.
            final CameraPositionState state = new CameraPositionState(sequence, elapsed, live, Mode.values()[mode], position, pitch, yaw, duration, CameraEase.values()[ease], b.readBoolean(), b.readBoolean());
            // The buffer must hold exactly one state, so any extra bytes after the last flag
            // reject the whole message.
            if (b.isReadable()) throw new IllegalArgumentException("Unexpected camera position fields");
            return state;
        }

        @Override
        public void write(ByteBuf b, CameraPositionState s) {
            Types.VAR_INT.writePrimitive(b, 1);
            // Field order here must mirror read exactly because nothing on the wire names the
            // fields.
            b.writeLong(s.sequence).writeFloat(s.elapsed).writeBoolean(s.live).writeByte(s.mode.ordinal());
            b.writeFloat(s.position.x()).writeFloat(s.position.y()).writeFloat(s.position.z());
            b.writeFloat(s.pitch).writeFloat(s.yaw).writeFloat(s.duration).writeByte(s.ease.ordinal());
            b.writeBoolean(s.playerEffects).writeBoolean(s.playerAudio);
        }
    };

    public CameraPositionState {
        // NaN and infinities fail Float.isFinite; elapsed must also be non-negative, while
        // duration, pitch and yaw only need to be finite, so a negative duration passes.
        if (sequence < 0L || !Float.isFinite(elapsed) || elapsed < 0.0F || mode == null || position == null || !Float.isFinite(pitch) || !Float.isFinite(yaw) || !Float.isFinite(duration) || ease == null) throw new IllegalArgumentException("Invalid camera position state");
    }

    public enum Mode { LOCAL, FIRST_PERSON, THIRD_PERSON, THIRD_PERSON_FRONT, FREE }
}
