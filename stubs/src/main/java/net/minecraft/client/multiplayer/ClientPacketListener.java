/*
 * Stand-in for the game client's ClientPacketListener: the play-phase handler of one connection, with the local
 * player's profile. The client counts as loaded once the level is received.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ClientPacketListener {
    private final Connection connection;
    private final GameProfile localGameProfile;
    private boolean clientLoaded;

    public ClientPacketListener(final Connection connection, final GameProfile localGameProfile) {
        this.connection = connection;
        this.localGameProfile = localGameProfile;
    }

    public Connection getConnection() {
        return this.connection;
    }

    public GameProfile getLocalGameProfile() {
        return this.localGameProfile;
    }

    public boolean hasClientLoaded() {
        return this.clientLoaded;
    }

    public void setClientLoaded(final boolean clientLoaded) {
        this.clientLoaded = clientLoaded;
    }

    /**
     * The server's teleport; the game moves the player and confirms the id. The stand-in moves nothing.
     */
    public void handleMovePlayer(final ClientboundPlayerPositionPacket packet) {
    }

    /**
     * The server's contents of a menu: the open menu with that id takes them, slot by slot.
     */
    public void handleContainerContent(final ClientboundContainerSetContentPacket packet) {
        final AbstractContainerMenu menu = Minecraft.getInstance().player.containerMenu;
        if (menu.containerId == packet.containerId()) {
            for (int slot = 0; slot < packet.items().size(); slot++) {
                menu.slots.get(slot).set(packet.items().get(slot));
            }
        }
    }
}
