package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The recipe book options of one cooking family (1 furnace, 2 blast furnace, 3 smoker): whether it shows only
 * craftable recipes, the chosen tab (0 none chosen) and the book layout.
 */
public record FurnaceOptions(int family, boolean filtering, int leftTab, int layout) {

    public static final Type<FurnaceOptions> TYPE = new Type<>(FurnaceOptions.class) {
        @Override
        public FurnaceOptions read(final ByteBuf buffer) {
            return new FurnaceOptions(Types.VAR_INT.readPrimitive(buffer), buffer.readBoolean(), Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final FurnaceOptions value) {
            Types.VAR_INT.writePrimitive(buffer, value.family);
            buffer.writeBoolean(value.filtering);
            Types.VAR_INT.writePrimitive(buffer, value.leftTab);
            Types.VAR_INT.writePrimitive(buffer, value.layout);
        }
    };

    public FurnaceOptions {
        if (family < 1 || family > 3 || leftTab < 0 || layout < 0) throw new IllegalArgumentException("Invalid furnace options");
    }
}
