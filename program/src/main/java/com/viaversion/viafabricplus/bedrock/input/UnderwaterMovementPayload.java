/*
 * Wraps one entity's underwater movement attribute as a custom play payload. The record holds the
 * attribute unchanged, and UnderwaterMovementAttribute.TYPE does all of the encoding.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.UnderwaterMovementAttribute;

/**
 * Carries one entity's underwater movement speed, encoded by UnderwaterMovementAttribute.TYPE.
 */
public record UnderwaterMovementPayload(UnderwaterMovementAttribute attribute) implements CustomPacketPayload {
    /**
     * Building the type from UnderwaterMovementAttribute.CHANNEL keeps the registered channel and
     * the model's constant the same string.
     */
    public static final Type<UnderwaterMovementPayload> TYPE = new Type<>(Identifier.parse(UnderwaterMovementAttribute.CHANNEL));
    /**
     * Writing hands the attribute to TYPE.write, and reading wraps the result of TYPE.read in a
     * new payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UnderwaterMovementPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> UnderwaterMovementAttribute.TYPE.write(buffer, payload.attribute),
        buffer -> new UnderwaterMovementPayload(UnderwaterMovementAttribute.TYPE.read(buffer))
    );

    @Override
    public Type<UnderwaterMovementPayload> type() {
        return TYPE;
    }
}
