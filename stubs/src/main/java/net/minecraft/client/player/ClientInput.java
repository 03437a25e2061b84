/*
 * Stand-in for the game client's ClientInput: the keys the local player holds this tick and the movement they give.
 */
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    protected Vec2 moveVector = Vec2.ZERO;
}
