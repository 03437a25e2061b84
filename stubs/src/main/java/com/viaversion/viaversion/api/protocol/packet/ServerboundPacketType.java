/*
 * Stand-in for the protocol host's ServerboundPacketType: a packet sent to the server.
 */
package com.viaversion.viaversion.api.protocol.packet;

public interface ServerboundPacketType extends PacketType {

    @Override
    default Direction direction() {
        return Direction.SERVERBOUND;
    }
}
