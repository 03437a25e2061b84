/*
 * Stand-in for the game client's CameraType: first person, or third person behind or in front of the player.
 */
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON,
    THIRD_PERSON_BACK,
    THIRD_PERSON_FRONT
}
