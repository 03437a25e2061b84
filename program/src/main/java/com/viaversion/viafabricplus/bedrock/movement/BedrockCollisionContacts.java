/*
 * Clips a movement distance along one axis against every box of a voxel shape using the Bedrock
 * collision contact routine. collide converts the moving box once and each obstacle box via
 * nativeBox, then feeds the running distance through the obstacles in turn, so each one can only
 * shorten what earlier ones allowed. The class holds no state.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.CollisionContact;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class BedrockCollisionContacts {

    private BedrockCollisionContacts() {
    }

    public static double collide(final VoxelShape shape, final Direction.Axis axis, final AABB box, final double distance) {
        // A zero distance or an empty shape has nothing to clip, so the input comes back
        // unchanged.
        if (distance == 0.0 || shape.isEmpty()) {
            return distance;
        }

        final CollisionContact.Box moving = nativeBox(box);
        double result = distance;

        for (final AABB obstacle : shape.toAabbs()) {
            final CollisionContact.Box obstacleBox = nativeBox(obstacle);
            // The desired vector carries the already-clipped result, e.g. 0.5 cut to 0.3 by the
            // first box means the second box is tested with 0.3.
            final Position3f desired = switch (axis) {
                case X -> new Position3f((float) result, 0.0F, 0.0F);
                case Y -> new Position3f(0.0F, (float) result, 0.0F);
                case Z -> new Position3f(0.0F, 0.0F, (float) result);
            };
            final Position3f clipped = CollisionContact.clip(obstacleBox, moving, desired);
            // Identity, not equality, is compared: only when clip returns this very vector object
            // is the obstacle skipped.
            if (clipped == desired) {
                continue;
            }

            result = switch (axis) {
                case X -> clipped.x();
                case Y -> clipped.y();
                case Z -> clipped.z();
            };
            // A zero result ends the loop early, and the remaining obstacles are not consulted.
            if (result == 0.0) {
                break;
            }
        }

        return result;
    }

    /**
     * Narrows each double coordinate to float, the form the contact routine takes, so precision
     * drops for coordinates far from the origin.
     */
    private static CollisionContact.Box nativeBox(final AABB box) {
        return new CollisionContact.Box((float) box.minX, (float) box.minY, (float) box.minZ, (float) box.maxX, (float) box.maxY, (float) box.maxZ);
    }

}
