/*
 * Stand-in for the game's BlockState: a block as placed, air, a liquid or solid.
 */
package net.minecraft.world.level.block.state;

public class BlockState {
    private final boolean air;
    private final boolean liquid;

    public BlockState(final boolean air, final boolean liquid) {
        this.air = air;
        this.liquid = liquid;
    }

    public boolean isAir() {
        return this.air;
    }

    public boolean liquid() {
        return this.liquid;
    }
}
