/*
 * Stand-in for the parent client mod's API: the version the client targets and the protocol host's connection of
 * the current server, both set by the host.
 */
package com.viaversion.viafabricplus;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

public final class ViaFabricPlus {
    private static final ViaFabricPlus API = new ViaFabricPlus();

    private ProtocolVersion targetVersion;
    private UserConnection userConnection;

    private ViaFabricPlus() {
    }

    public static ViaFabricPlus api() {
        return API;
    }

    public ProtocolVersion targetVersion() {
        return this.targetVersion;
    }

    public void setTargetVersion(final ProtocolVersion targetVersion) {
        this.targetVersion = targetVersion;
    }

    public UserConnection userConnection() {
        return this.userConnection;
    }

    public void setUserConnection(final UserConnection userConnection) {
        this.userConnection = userConnection;
    }
}
