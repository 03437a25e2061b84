/*
 * Stand-in for the game client's KeyMapping: an action bound to one GLFW key.
 */
package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;

public class KeyMapping {
    private final int key;

    public KeyMapping(final int key) {
        this.key = key;
    }

    public boolean matches(final KeyEvent event) {
        return event.key() == this.key;
    }
}
