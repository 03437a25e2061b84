/*
 * Stand-in for the protocol host's PacketType: one packet of a protocol, by id and name, in one direction.
 */
package com.viaversion.viaversion.api.protocol.packet;

public interface PacketType {

    int getId();

    String getName();

    Direction direction();
}
