/*
 * Stand-in for the protocol host's Java-edition serverbound packets: the ones this project reads.
 */
package com.viaversion.viaversion.protocols.v26_2to26_3.packet;

import com.viaversion.viaversion.api.protocol.packet.ServerboundPacketType;

public enum ServerboundPackets26_3 implements ServerboundPacketType {
    CUSTOM_PAYLOAD;

    @Override
    public int getId() {
        return this.ordinal();
    }

    @Override
    public String getName() {
        return this.name();
    }
}
