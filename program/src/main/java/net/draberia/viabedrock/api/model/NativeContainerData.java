package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

/**
 * New container data (such as a brewing stand's time and fuel) for the presentation shown under
 * this menu id and sequence. The kind validates the values, as in the format 4 message.
 */
public record NativeContainerData(int menuId, long sequence, ContainerUi.Kind kind, List<Integer> data) {
    public static final String CHANNEL = "viabedrock:native_container_data";
    public static final Type<NativeContainerData> TYPE = new Type<>(NativeContainerData.class) {
        @Override
        public NativeContainerData read(final ByteBuf buffer) {
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final ContainerUi.Kind kind = ContainerUi.Kind.fromWireId(buffer.readUnsignedByte());
            final int count = Types.VAR_INT.readPrimitive(buffer);
            // The kind decides the count; the bound only keeps a bad prefix from looping.
            if (count < 0 || count > kind.initialData().size()) {
                throw new IllegalArgumentException("Invalid native container data count");
            }
            final List<Integer> data = new ArrayList<>();
            for (int index = 0; index < count; index++) data.add(Types.VAR_INT.readPrimitive(buffer));
            return new NativeContainerData(menuId, sequence, kind, data);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerData value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            buffer.writeByte(value.kind.wireId());
            Types.VAR_INT.writePrimitive(buffer, value.data.size());
            value.data.forEach(entry -> Types.VAR_INT.writePrimitive(buffer, entry));
        }
    };

    public NativeContainerData {
        if (menuId < 0 || menuId > 255 || sequence <= 0 || kind == null) {
            throw new IllegalArgumentException("Invalid native container data identity");
        }
        kind.validateData(data);
        data = List.copyOf(data);
    }
}
