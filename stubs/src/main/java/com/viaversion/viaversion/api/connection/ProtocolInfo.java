/*
 * Stand-in for the protocol host's ProtocolInfo: the client and server states of one connection.
 */
package com.viaversion.viaversion.api.connection;

import com.viaversion.viaversion.api.protocol.packet.State;

public final class ProtocolInfo {
    private State clientState = State.HANDSHAKE;
    private State serverState = State.HANDSHAKE;

    public State getClientState() {
        return this.clientState;
    }

    public State getServerState() {
        return this.serverState;
    }

    public void setState(final State state) {
        this.clientState = state;
        this.serverState = state;
    }
}
