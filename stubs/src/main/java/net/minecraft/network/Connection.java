/*
 * Stand-in for the game client's Connection: the network connection under a packet listener.
 */
package net.minecraft.network;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.injection.access.core.IConnection;
import com.viaversion.viaversion.api.connection.UserConnection;

public class Connection implements IConnection {
    private boolean connected = true;

    public boolean isConnected() {
        return this.connected;
    }

    public void disconnect() {
        this.connected = false;
    }

    /**
     * The parent mod's protocol host connection of the current server.
     */
    @Override
    public UserConnection viaFabricPlus$getUserConnection() {
        return ViaFabricPlus.api().userConnection();
    }
}
