/*
 * Stand-in for the protocol host's ProtocolVersion: a version a connection can target, one instance a version, so
 * that equals tells versions apart.
 */
package com.viaversion.viaversion.api.protocol.version;

public class ProtocolVersion {
    private final String name;

    public ProtocolVersion(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
