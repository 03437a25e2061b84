/*
 * Stand-in for the game client's KeyEvent: a key with its scan code and modifiers.
 */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
