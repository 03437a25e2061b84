/*
 * Stand-in for the protocol host's Java-edition clientbound packets: the ones this project sends.
 */
package com.viaversion.viaversion.protocols.v26_2to26_3.packet;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;

public enum ClientboundPackets26_3 implements ClientboundPacketType {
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
