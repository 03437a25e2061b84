/*
 * Stand-in for the game client's Minecraft: the one client instance with its player, level, screen, options, window
 * and connection. Work handed to execute runs at once, as on the client thread.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final Window window = new Window();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * As in the game, the connection is the player's: none before the login or after a disconnect.
     */
    public ClientPacketListener getConnection() {
        return this.player == null ? null : this.player.connection;
    }

    public void execute(final Runnable task) {
        task.run();
    }

    /**
     * As in the game, the old screen is told it was removed and the new one is laid out.
     */
    public void setScreen(final Screen screen) {
        if (this.gui.screen() != null) {
            this.gui.screen().removed();
        }
        this.gui.setScreen(screen);
        if (screen != null) {
            screen.init(this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        }
    }

    public void setScreenAndShow(final Screen screen) {
        this.setScreen(screen);
    }

    public Window getWindow() {
        return this.window;
    }

    /**
     * The screen's part of a client tick.
     */
    public void tick() {
        if (this.gui.screen() != null) this.gui.screen().tick();
    }
}
