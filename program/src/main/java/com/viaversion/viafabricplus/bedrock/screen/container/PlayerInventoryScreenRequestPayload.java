/*
 * Wraps a player-inventory screen request in a custom network payload whose codec hands the
 * wrapped request to its own TYPE for writing and reading.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;

/**
 * Custom payload carrying a player-inventory screen request.
 */
public record PlayerInventoryScreenRequestPayload(PlayerInventoryScreenRequest request) implements CustomPacketPayload {

    /**
     * The versioned identifier is what this payload is matched by.
     */
    public static final Type<PlayerInventoryScreenRequestPayload> TYPE = new Type<>(Identifier.parse("viabedrock:player_inventory_screen_request_v1"));
    /**
     * Only the wrapped request is written, so the payload adds no bytes of its own and reading
     * mirrors writing.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerInventoryScreenRequestPayload> CODEC = CustomPacketPayload.codec(
        (value, buf) -> PlayerInventoryScreenRequest.TYPE.write(buf, value.request),
        buf -> new PlayerInventoryScreenRequestPayload(PlayerInventoryScreenRequest.TYPE.read(buf))
    );

    /**
     * Returns the shared TYPE constant.
     */
    @Override
    public Type<PlayerInventoryScreenRequestPayload> type() {
        return TYPE;
    }

}
