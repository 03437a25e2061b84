/*
 * Stand-in for the protocol host's PacketHandler: what a protocol does with one packet.
 */
package com.viaversion.viaversion.api.protocol.remapper;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

@FunctionalInterface
public interface PacketHandler {

    void handle(PacketWrapper wrapper) throws Exception;
}
