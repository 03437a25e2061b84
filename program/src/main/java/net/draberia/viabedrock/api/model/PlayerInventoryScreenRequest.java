package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The client's request about its own inventory screen: shown (open) or gone, for one opening id. The add-on writes it,
 * the translator's PlayerInventoryScreenTracker reads it; both use TYPE.
 */
public record PlayerInventoryScreenRequest(long opening, boolean open) {

    public static final Type<PlayerInventoryScreenRequest> TYPE = new Type<>(PlayerInventoryScreenRequest.class) {
        @Override
        public PlayerInventoryScreenRequest read(final ByteBuf buffer) {
            return new PlayerInventoryScreenRequest(Types.VAR_LONG.readPrimitive(buffer), buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInventoryScreenRequest request) {
            Types.VAR_LONG.writePrimitive(buffer, request.opening());
            buffer.writeBoolean(request.open());
        }
    };
}
