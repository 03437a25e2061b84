/*
 * Stand-in for the game's VoxelShape: a block's collision shape, as the boxes it is made of.
 */
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(final List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return this.boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return this.boxes;
    }
}
