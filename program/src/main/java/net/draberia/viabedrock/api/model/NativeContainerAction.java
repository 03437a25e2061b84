package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * An action the client asks of a native container screen, under the menu id and presentation
 * sequence it was shown for, with the menu's state id. Activate and deactivate name no slot (-1).
 */
public record NativeContainerAction(int menuId, long sequence, int stateId, Mode mode, int slot) {
    public static final String CHANNEL = "viabedrock:native_container_action";
    public static final Type<NativeContainerAction> TYPE = new Type<>(NativeContainerAction.class) {
        @Override
        public NativeContainerAction read(final ByteBuf buffer) {
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final int stateId = Types.VAR_INT.readPrimitive(buffer);
            final int mode = buffer.readUnsignedByte();
            if (mode >= Mode.values().length) {
                throw new IllegalArgumentException("Unknown native container action " + mode);
            }
            return new NativeContainerAction(menuId, sequence, stateId, Mode.values()[mode], Types.VAR_INT.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerAction value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_INT.writePrimitive(buffer, value.stateId);
            buffer.writeByte(value.mode.ordinal());
            Types.VAR_INT.writePrimitive(buffer, value.slot);
        }
    };

    public NativeContainerAction {
        // Only auto-place-one names a slot; activation covers the whole presentation.
        if (menuId < 0 || menuId > 255 || sequence <= 0 || mode == null || (mode == Mode.AUTO_PLACE_ONE) != (slot >= 0) || slot < -1) {
            throw new IllegalArgumentException("Invalid native container action");
        }
    }

    public enum Mode {
        ACTIVATE,
        DEACTIVATE,
        AUTO_PLACE_ONE
    }
}
