/*
 * Stand-in for the game client's GameRenderer: it owns the main camera. Nothing is rendered.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera mainCamera() {
        return this.mainCamera;
    }
}
