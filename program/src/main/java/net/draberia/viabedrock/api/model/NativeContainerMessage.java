/*
 * Defines a container message and four wire codecs for it, one per format, all built by codec.
 * Every format writes the format number, the fixed value 2193, the menu id, the sequence as a
 * varlong, the kind's wire byte and two length-prefixed UTF-8 strings; format 4 then adds a count
 * and that many varints of container data. requireFamily limits which kinds each format may carry
 * and runs on both read and write, so each side rejects the same kinds. The constructor checks
 * identity and size for every message, whether it is built directly or decoded.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

/**
 * Carries one container program under its creation identity, with the menu's container data.
 */
public record NativeContainerMessage(int menuId, long sequence, ContainerUi.Kind kind, String conditionTitle, String program, List<Integer> data) {

    /**
     * Each channel pairs with the codec of the same format: plain with 1, _v2 with 2, _v3 with 3,
     * _v4 with 4.
     */
    public static final String CHANNEL = "viabedrock:native_container";
    public static final String CURRENT_CHANNEL = CHANNEL + "_v2";
    public static final String FAMILIES_CHANNEL = CHANNEL + "_v3";
    public static final String WORKSTATIONS_CHANNEL = CHANNEL + "_v4";
    /**
     * Caps both the size of an incoming buffer and the combined size of title and program.
     */
    public static final int MAX_PAYLOAD_BYTES = 1_048_576;
    private static final int MAX_TITLE_BYTES = 8_192;
    /**
     * Room left in the payload limit for the header varints, the kind byte, the two length
     * prefixes and the format 4 data.
     */
    private static final int HEADER_RESERVE = 64;

    public static final Type<NativeContainerMessage> TYPE = codec(1);
    public static final Type<NativeContainerMessage> CURRENT_TYPE = codec(2);
    public static final Type<NativeContainerMessage> FAMILIES_TYPE = codec(3);
    /**
     * Format 4 adds the container data after the program, so it can carry kinds with data.
     */
    public static final Type<NativeContainerMessage> WORKSTATIONS_TYPE = codec(4);

    public NativeContainerMessage {
        // The menu id must fit in 0 to 255 and the sequence must be positive.
        if (menuId < 0 || menuId > 255 || sequence <= 0 || kind == null || conditionTitle == null || program == null) {
            throw new IllegalArgumentException("Invalid native container identity");
        }

        final int titleBytes = conditionTitle.getBytes(StandardCharsets.UTF_8).length;
        final int programBytes = program.getBytes(StandardCharsets.UTF_8).length;
        // Sizes are counted in UTF-8 bytes, as they are written. A 100-byte title leaves 1,048,576
        // - 64 - 100 = 1,048,412 bytes for the program.
        if (titleBytes > MAX_TITLE_BYTES || programBytes > MAX_PAYLOAD_BYTES - HEADER_RESERVE - titleBytes) {
            throw new IllegalArgumentException("Native container program exceeds the payload limit");
        }
        kind.validateData(data);
        // List.copyOf gives an unmodifiable list and throws on a null list or a null element.
        data = List.copyOf(data);
    }

    /**
     * A message whose menu has not sent data yet: the kind's initial data.
     */
    public NativeContainerMessage(final int menuId, final long sequence, final ContainerUi.Kind kind, final String conditionTitle, final String program) {
        // A null kind passes an empty list, so the canonical constructor reports the invalid
        // identity instead of failing on kind.initialData().
        this(menuId, sequence, kind, conditionTitle, program, kind == null ? List.of() : kind.initialData());
    }

    private static Type<NativeContainerMessage> codec(final int format) {
        return new Type<>(NativeContainerMessage.class) {

            @Override
            public NativeContainerMessage read(final ByteBuf buffer) {
                // The whole buffer is measured before anything is read. The format must match this
                // codec exactly, so a format 3 payload fails in the format 4 codec.
                if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != format || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                    throw new IllegalArgumentException("Unsupported native container message");
                }
                final int menuId = Types.VAR_INT.readPrimitive(buffer);
                final long sequence = Types.VAR_LONG.readPrimitive(buffer);
                final ContainerUi.Kind kind = ContainerUi.Kind.fromWireId(buffer.readUnsignedByte());
                requireFamily(format, kind);
                final String title = readString(buffer, MAX_TITLE_BYTES);
                // The program is read against the limit without the title; the constructor then
                // enforces the combined limit.
                final String program = readString(buffer, MAX_PAYLOAD_BYTES - HEADER_RESERVE);
                // Below format 4, requireFamily has already required the kind's initial data to be
                // empty, so these messages carry no data.
                final List<Integer> data = format < 4 ? kind.initialData() : new ArrayList<>();
                if (format >= 4) {
                    final int count = Types.VAR_INT.readPrimitive(buffer);
                    // The kind decides the count; the bound only keeps a bad prefix from looping.
                    if (count < 0 || count > kind.initialData().size()) {
                        throw new IllegalArgumentException("Invalid native container data count");
                    }
                    for (int index = 0; index < count; index++) data.add(Types.VAR_INT.readPrimitive(buffer));
                }
                // Leftover bytes are rejected, so a longer payload cannot decode as a shorter
                // message.
                if (buffer.isReadable()) {
                    throw new IllegalArgumentException("Trailing native container data");
                }
                return new NativeContainerMessage(menuId, sequence, kind, title, program, data);
            }

            @Override
            public void write(final ByteBuf buffer, final NativeContainerMessage value) {
                // Writes the fields in the same order read consumes them; no size check is needed
                // here because the constructor has already done it.
                requireFamily(format, value.kind);
                final byte[] title = value.conditionTitle.getBytes(StandardCharsets.UTF_8);
                final byte[] program = value.program.getBytes(StandardCharsets.UTF_8);
                Types.VAR_INT.writePrimitive(buffer, format);
                Types.VAR_INT.writePrimitive(buffer, 2193);
                Types.VAR_INT.writePrimitive(buffer, value.menuId);
                Types.VAR_LONG.writePrimitive(buffer, value.sequence);
                buffer.writeByte(value.kind.wireId());
                writeString(buffer, title);
                writeString(buffer, program);
                if (format >= 4) {
                    // The count written is the message's data size, which read accepts only up to
                    // the size of the kind's initial data.
                    Types.VAR_INT.writePrimitive(buffer, value.data.size());
                    value.data.forEach(entry -> Types.VAR_INT.writePrimitive(buffer, entry));
                }
            }
        };
    }

    private static void requireFamily(final int format, final ContainerUi.Kind kind) {
        // Formats 1 and 2 carry only legacy kinds, and formats below 4 only kinds whose initial
        // data is empty. For example, a legacy kind with data still needs format 4.
        if (format < 3 && !kind.legacy()) {
            throw new IllegalArgumentException("Native container family requires version 3");
        }
        // Only format 4 carries data, so kinds with data need it.
        if (format < 4 && !kind.initialData().isEmpty()) {
            throw new IllegalArgumentException("Native container family requires version 4");
        }
    }

    private static String readString(final ByteBuf buffer, final int maximum) {
        final int length = Types.VAR_INT.readPrimitive(buffer);
        // The length is checked against the cap and the bytes left before reading, so a bad prefix
        // cannot read past the buffer.
        if (length < 0 || length > maximum || length > buffer.readableBytes()) {
            throw new IllegalArgumentException("Invalid native container string length");
        }
        return buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
    }

    private static void writeString(final ByteBuf buffer, final byte[] bytes) {
        Types.VAR_INT.writePrimitive(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }
}
