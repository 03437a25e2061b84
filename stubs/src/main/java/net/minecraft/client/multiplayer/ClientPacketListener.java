/*
 * Stand-in for the game client's ClientPacketListener: the play-phase handler of one connection.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(final Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return this.connection;
    }

    /**
     * The menu's contents from the server: applied when the packet names the open menu.
     */
    public void handleContainerContent(final ClientboundContainerSetContentPacket packet) {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.containerMenu == null || player.containerMenu.containerId != packet.containerId()) return;
        for (int slot = 0; slot < packet.items().size() && slot < player.containerMenu.slots.size(); slot++) {
            player.containerMenu.slots.get(slot).set(packet.items().get(slot));
        }
        player.containerMenu.setStateId(packet.stateId());
        player.containerMenu.setCarried(packet.carriedItem());
    }
}
