package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The translator's word that the server ended one opening of the player inventory screen. Both sides use TYPE.
 */
public record PlayerInventoryScreenClose(long opening) {

    public static final Type<PlayerInventoryScreenClose> TYPE = new Type<>(PlayerInventoryScreenClose.class) {
        @Override
        public PlayerInventoryScreenClose read(final ByteBuf buffer) {
            return new PlayerInventoryScreenClose(Types.VAR_LONG.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInventoryScreenClose close) {
            Types.VAR_LONG.writePrimitive(buffer, close.opening());
        }
    };
}
