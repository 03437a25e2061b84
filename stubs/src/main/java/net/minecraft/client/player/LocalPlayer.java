/*
 * Stand-in for the game client's LocalPlayer: the player this client controls, with its connection.
 * As in the game, closing a container also closes the screen.
 */
package net.minecraft.client.player;

import java.util.UUID;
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

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    @Override
    public void closeContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * As in the game, the player is the account that logged in.
     */
    @Override
    public UUID getUUID() {
        return this.connection.getLocalGameProfile().id();
    }

    /**
     * This client simulates its own player.
     */
    @Override
    public boolean isLocalInstanceAuthoritative() {
        return true;
    }

    /**
     * The tick of a passenger, after its vehicle's; the stand-in's riding has nothing to do.
     */
    public void rideTick() {
    }
}
