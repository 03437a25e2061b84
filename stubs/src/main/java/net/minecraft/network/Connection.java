/*
 * Stand-in for the game client's Connection: the network connection under a packet listener.
 */
package net.minecraft.network;

public class Connection {
    private boolean connected = true;

    public boolean isConnected() {
        return this.connected;
    }

    public void disconnect() {
        this.connected = false;
    }
}
