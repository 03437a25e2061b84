/*
 * Stand-in for the game client's ClientPacketListener: the play-phase handler of one connection.
 */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(final Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return this.connection;
    }

    // The local profile, the loaded state and the teleport handling, for player corrections and vehicle predictions.
    private final GameProfile localGameProfile = new GameProfile(UUID.randomUUID(), "Player");

    public GameProfile getLocalGameProfile() {
        return this.localGameProfile;
    }

    /**
     * Loaded once the login's player is in the game on this connection.
     */
    public boolean hasClientLoaded() {
        return Minecraft.getInstance().getConnection() == this;
    }

    /**
     * The server's teleport; the game moves the player and confirms the id. The stand-in moves nothing.
     */
    public void handleMovePlayer(final ClientboundPlayerPositionPacket packet) {
    }
}
