/*
 * Stand-in for the game client's RegistryFriendlyByteBuf: the buffer play payloads are coded on. The game's also carries
 * the client's registries, which no codec here reads. It is a netty ByteBuf, because the shared codecs write to it directly.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {

    public RegistryFriendlyByteBuf(final ByteBuf source) {
        super(source);
    }
}
