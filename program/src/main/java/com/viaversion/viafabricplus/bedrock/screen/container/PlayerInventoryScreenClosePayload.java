/*
 * Wraps a close message as a custom play payload whose codec defers entirely to the message type's
 * own read and write, so the wire format is that type's. The identifier is fixed, so both sides
 * must use the same one.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenClose;

public record PlayerInventoryScreenClosePayload(PlayerInventoryScreenClose close) implements CustomPacketPayload {
    public static final Type<PlayerInventoryScreenClosePayload> TYPE = new Type<>(
        Identifier.parse("viabedrock:player_inventory_screen_close_v1")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerInventoryScreenClosePayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerInventoryScreenClose.TYPE.write(buffer, payload.close()),
        buffer -> new PlayerInventoryScreenClosePayload(PlayerInventoryScreenClose.TYPE.read(buffer))
    );

    @Override
    public Type<PlayerInventoryScreenClosePayload> type() {
        return TYPE;
    }
}
