/*
 * Stand-in for the game client's ClientInput: the keys the local player holds this tick.
 */
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;
}
