/*
 * Stand-in for the game client's FriendlyByteBuf: a netty ByteBuf over another buffer. Netty's public duplicate
 * view does the delegation: it shares the source's bytes and keeps its own indices.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {

    public FriendlyByteBuf(final ByteBuf source) {
        super(source);
    }
}
