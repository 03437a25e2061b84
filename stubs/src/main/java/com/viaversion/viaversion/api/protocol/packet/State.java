/*
 * Stand-in for the protocol host's State: the protocol phase a connection is in.
 */
package com.viaversion.viaversion.api.protocol.packet;

public enum State {
    HANDSHAKE, STATUS, LOGIN, CONFIGURATION, PLAY
}
