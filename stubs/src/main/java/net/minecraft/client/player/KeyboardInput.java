/*
 * Stand-in for the game client's KeyboardInput: the game reads the keyboard into keyPresses and moveVector each
 * tick. The stand-in has no keyboard.
 */
package net.minecraft.client.player;

public class KeyboardInput extends ClientInput {

    public void tick() {
    }
}
