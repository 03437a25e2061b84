/*
 * Reads and writes a camera instruction as a fixed series of optional sections. Each nullable part
 * goes on the wire as a boolean presence flag, followed by its payload only when the flag is true.
 * The TYPE codec sets the top-level order, and paired static read/write helpers handle the nested
 * records in the same field order, so any change to one side must be mirrored on the other or the
 * stream falls out of step. Repeated elements carry an unsigned varint count, numbers are
 * little-endian, and strings use the Bedrock string type with a length limit on reading.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Every component is nullable: null means its presence flag was false, and writing a null emits
 * just the false flag.
 */
public record CameraInstruction(SetCamera set, Boolean clear, Fade fade, Target target, Boolean removeTarget, FieldOfView fieldOfView, Spline spline, Long attachToEntity, Boolean detachFromEntity) {

    public static final Type<CameraInstruction> TYPE = new Type<>(CameraInstruction.class) {
        @Override
        public CameraInstruction read(final ByteBuf buffer) {
            // Java evaluates constructor arguments left to right, so the argument order here is
            // the wire order of the nine sections and must match write below.
            return new CameraInstruction(
                optional(buffer, CameraInstruction::readSet),
                optional(buffer, ByteBuf::readBoolean),
                optional(buffer, CameraInstruction::readFade),
                optional(buffer, b -> new Target(optional(b, CameraInstruction::readVec3), b.readLongLE())),
                optional(buffer, ByteBuf::readBoolean),
                optional(buffer, b -> new FieldOfView(b.readFloatLE(), b.readFloatLE(), string(b), b.readBoolean())),
                optional(buffer, CameraInstruction::readSpline),
                optional(buffer, ByteBuf::readLongLE),
                optional(buffer, ByteBuf::readBoolean)
            );
        }

        @Override
        public void write(final ByteBuf buffer, final CameraInstruction value) {
            optional(buffer, value.set, CameraInstruction::writeSet);
            optional(buffer, value.clear, ByteBuf::writeBoolean);
            optional(buffer, value.fade, CameraInstruction::writeFade);
            // The actor id is written unconditionally after the offset's flag, mirroring the
            // target reader.
            optional(buffer, value.target, (b, v) -> {
                optional(b, v.centerOffset, CameraInstruction::writeVec3);
                b.writeLongLE(v.actorUniqueId);
            });
            optional(buffer, value.removeTarget, ByteBuf::writeBoolean);
            optional(buffer, value.fieldOfView, (b, v) -> {
                b.writeFloatLE(v.value).writeFloatLE(v.easeTime);
                BedrockTypes.STRING.write(b, v.easeType);
                b.writeBoolean(v.clear);
            });
            optional(buffer, value.spline, CameraInstruction::writeSpline);
            optional(buffer, value.attachToEntity, ByteBuf::writeLongLE);
            optional(buffer, value.detachFromEntity, ByteBuf::writeBoolean);
        }
    };
    /**
     * The preset is a 4-byte unsigned index held in a long; ease (byte type plus float duration),
     * position, rotation, facing, view offset, entity offset and defaults are each optional, and
     * the final ignore-starting-values boolean is always present.
     */
    private static SetCamera readSet(final ByteBuf b) {
        return new SetCamera(
            b.readUnsignedIntLE(), optional(b, v -> new Ease(v.readUnsignedByte(), v.readFloatLE())), optional(b, CameraInstruction::readVec3),
            optional(b, CameraInstruction::readVec2), optional(b, CameraInstruction::readVec3), optional(b, CameraInstruction::readVec2),
            optional(b, CameraInstruction::readVec3), optional(b, ByteBuf::readBoolean), b.readBoolean()
        );
    }
    private static void writeSet(final ByteBuf b, final SetCamera v) {
        // Narrowing keeps the low 32 bits, so a preset read as unsigned, for example 4294967295,
        // writes back the same four bytes.
        b.writeIntLE((int) v.preset);
        optional(b, v.ease, (b2, e) -> b2.writeByte(e.type).writeFloatLE(e.duration));
        optional(b, v.position, CameraInstruction::writeVec3);
        optional(b, v.rotation, CameraInstruction::writeVec2);
        optional(b, v.facing, CameraInstruction::writeVec3);
        optional(b, v.viewOffset, CameraInstruction::writeVec2);
        optional(b, v.entityOffset, CameraInstruction::writeVec3);
        optional(b, v.defaults, ByteBuf::writeBoolean);
        b.writeBoolean(v.ignoreStartingValues);
    }
    private static Fade readFade(final ByteBuf b) {
        return new Fade(optional(b, v -> new Times(v.readFloatLE(), v.readFloatLE(), v.readFloatLE())), optional(b, CameraInstruction::readVec3));
    }
    private static void writeFade(final ByteBuf b, final Fade v) {
        optional(b, v.times, (b2, t) -> b2.writeFloatLE(t.fadeIn).writeFloatLE(t.hold).writeFloatLE(t.fadeOut));
        optional(b, v.color, CameraInstruction::writeVec3);
    }
    /**
     * A spline is total time, an optional type byte, three counted lists (curve points, progress
     * keys, rotation keys), then an optional identifier and an optional load-from-JSON flag.
     */
    private static Spline readSpline(final ByteBuf b) {
        final float time = b.readFloatLE();
        final Integer type = optional(b, v -> (int) v.readUnsignedByte());
        final List<Vec3> curve = list(b, CameraInstruction::readVec3);
        final List<Progress> progress = list(b, v -> new Progress(v.readFloatLE(), v.readFloatLE(), string(v)));
        final List<Rotation> rotations = list(b, v -> new Rotation(readVec3(v), v.readFloatLE(), string(v)));
        return new Spline(time, type, curve, progress, rotations, optional(b, CameraInstruction::string), optional(b, ByteBuf::readBoolean));
    }
    private static void writeSpline(final ByteBuf b, final Spline v) {
        b.writeFloatLE(v.totalTime);
        // The Integer is unboxed and writeByte keeps only its low 8 bits, matching the unsigned
        // byte the reader widens to 0–255.
        optional(b, v.type, ByteBuf::writeByte);
        list(b, v.curve, CameraInstruction::writeVec3);
        list(b, v.progress, (b2, p) -> {
            b2.writeFloatLE(p.value).writeFloatLE(p.time);
            BedrockTypes.STRING.write(b2, p.easeType);
        });
        list(b, v.rotations, (b2, r) -> {
            writeVec3(b2, r.value);
            b2.writeFloatLE(r.time);
            BedrockTypes.STRING.write(b2, r.easeType);
        });
        optional(b, v.identifier, (b2, value) -> BedrockTypes.STRING.write(b2, value));
        optional(b, v.loadFromJson, ByteBuf::writeBoolean);
    }
    /**
     * The length check runs after the string is fully read, so an oversized value aborts the whole
     * instruction with IllegalArgumentException.
     */
    private static String string(final ByteBuf b) {
        final String value = BedrockTypes.STRING.read(b);
        if (value.length() > 1024) {
            throw new IllegalArgumentException("Camera string exceeds 1024 characters");
        }
        return value;
    }
    private static Vec2 readVec2(final ByteBuf b) {
        return new Vec2(b.readFloatLE(), b.readFloatLE());
    }
    private static Vec3 readVec3(final ByteBuf b) {
        return new Vec3(b.readFloatLE(), b.readFloatLE(), b.readFloatLE());
    }
    private static void writeVec2(final ByteBuf b, final Vec2 v) {
        b.writeFloatLE(v.x).writeFloatLE(v.y);
    }
    private static void writeVec3(final ByteBuf b, final Vec3 v) {
        b.writeFloatLE(v.x).writeFloatLE(v.y).writeFloatLE(v.z);
    }
    /**
     * When the flag is false, nothing beyond the flag byte is consumed and the section comes back
     * as null.
     */
    private static <T> T optional(final ByteBuf b, final Function<ByteBuf, T> reader) {
        return b.readBoolean() ? reader.apply(b) : null;
    }
    /**
     * A null value costs one false byte; a non-null value writes true and then its payload.
     */
    private static <T> void optional(final ByteBuf b, final T value, final BiConsumer<ByteBuf, T> writer) {
        b.writeBoolean(value != null);
        if (value != null) writer.accept(b, value);
    }
    /**
     * The count is checked before the ArrayList is allocated, so a count of 5000 throws before any
     * element is read, and a negative decoded count is rejected the same way.
     */
    private static <T> List<T> list(final ByteBuf b, final Function<ByteBuf, T> reader) {
        final int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(b);
        if (count < 0 || count > 4096) throw new IllegalArgumentException("Too many camera spline entries");
        final List<T> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) values.add(reader.apply(b));
        return values;
    }
    /**
     * The size is written without a bound here, but the only callers pass Spline lists, which the
     * Spline constructor already caps at 4096, the limit the reader accepts.
     */
    private static <T> void list(final ByteBuf b, final List<T> values, final BiConsumer<ByteBuf, T> writer) {
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, values.size());
        for (final T value : values) writer.accept(b, value);
    }
    /**
     * Ease type holds an unsigned byte as an int and is written back with writeByte.
     */
    public record Vec2(float x, float y) {}public record Vec3(float x, float y, float z) {}public record Ease(int type, float duration) {}
    public record SetCamera(long preset, Ease ease, Vec3 position, Vec2 rotation, Vec3 facing, Vec2 viewOffset, Vec3 entityOffset, Boolean defaults, boolean ignoreStartingValues) {}public record Fade(Times times, Vec3 color) {}public record Times(float fadeIn, float hold, float fadeOut) {}
    public record Target(Vec3 centerOffset, long actorUniqueId) {}public record FieldOfView(float value, float easeTime, String easeType, boolean clear) {}
    public record Spline(float totalTime, Integer type, List<Vec3> curve, List<Progress> progress, List<Rotation> rotations, String identifier, Boolean loadFromJson) {
        /**
         * The lists are replaced by unmodifiable copies, and the same 4096 cap as reading is
         * enforced, so a spline built in code cannot be written with counts the reader would
         * reject.
         */
        public Spline { curve = List.copyOf(curve); progress = List.copyOf(progress); rotations = List.copyOf(rotations); if (curve.size() > 4096 || progress.size() > 4096 || rotations.size() > 4096) throw new IllegalArgumentException("Too many camera spline entries"); }
    }public record Progress(float value, float time, String easeType) {}public record Rotation(Vec3 value, float time, String easeType) {}
}
