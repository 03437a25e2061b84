/*
 * Stand-in for the parent client mod's IConnection: the protocol host's connection that the parent mod puts on the
 * game's Connection.
 */
package com.viaversion.viafabricplus.injection.access.core;

import com.viaversion.viaversion.api.connection.UserConnection;

public interface IConnection {

    UserConnection viaFabricPlus$getUserConnection();
}
