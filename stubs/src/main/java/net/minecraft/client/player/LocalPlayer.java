/*
 * Stand-in for the game client's LocalPlayer: the player this client controls, with its connection.
 */
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(final ClientLevel level, final ClientPacketListener connection) {
        super(level);
        this.connection = connection;
    }

    /**
     * The open container menu ends; no menu is open after it.
     */
    public void closeContainer() {
        this.containerMenu = null;
    }
}
