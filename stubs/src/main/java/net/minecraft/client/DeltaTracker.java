/*
 * Stand-in for the game client's DeltaTracker: how far the frame is between two ticks. The host sets it.
 */
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick;

    public float getGameTimeDeltaPartialTick(final boolean runsNormally) {
        return this.partialTick;
    }

    public void setPartialTick(final float partialTick) {
        this.partialTick = partialTick;
    }
}
