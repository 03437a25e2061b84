/*
 * Stand-in for the game client's Options: the player's settings that the add-on reads.
 */
package net.minecraft.client;

public class Options {
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return this.cameraType;
    }

    public void setCameraType(final CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69);
}
