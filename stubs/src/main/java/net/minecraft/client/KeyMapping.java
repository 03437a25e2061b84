/*
 * Stand-in for the game client's KeyMapping: a named action bound to one GLFW key.
 */
package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;

public class KeyMapping {
    private final String name;
    private final int key;

    public KeyMapping(final String name, final int key) {
        this.name = name;
        this.key = key;
    }

    public boolean matches(final KeyEvent event) {
        return event.key() == this.key;
    }
}
