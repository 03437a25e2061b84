/*
 * Stand-in for the game client's LocalPlayer: the player this client controls, with its connection.
 */
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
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
     * Closes the open container screen: back to the inventory menu, no screen. The game also tells the server, whose
     * Java container close has no handler in this program.
     */
    public void closeContainer() {
        this.containerMenu = this.inventoryMenu;
        Minecraft.getInstance().setScreen(null);
    }
}
