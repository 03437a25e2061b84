/*
 * Stand-in for the game client's Options: the player's settings that the add-on reads.
 */
package net.minecraft.client;

public class Options {
    public final KeyMapping keyInventory = new KeyMapping(69); // GLFW's E key
    private final CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return this.cameraType;
    }
}
