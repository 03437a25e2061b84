/*
 * Builds the read-only Molang query map for a particle emitter and computes a ground speed from a
 * movement vector. The map holds the actor's queries when there is an actor, the distance to the
 * camera, zeroed animation and timing entries, the unbound count defaults and a spell colour
 * fallback.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public final class BedrockParticleQueries {

    /**
     * A query function that returns 0 whatever it is given.
     */
    private static final BedrockActorAnimation.Query ZERO = values -> 0.0F;

    private BedrockParticleQueries() {
    }

    /**
     * Entries put after the actor queries replace any actor values with the same names; spellcolor
     * is added only when none was given. Example: an origin 3, 4, 0 away from the camera gives a
     * distance of 5.
     */
    static Map<String, Object> sample(
        final BedrockParticleAttachment attachment,
        final org.joml.Vector3f origin,
        final Vec3 camera
    ) {
        final Map<String, Object> queries = new HashMap<>();
        if (attachment != null && attachment.hasActor()) {
            queries.putAll(attachment.queries());
        }
        final float x = origin.x - (float) camera.x;
        final float y = origin.y - (float) camera.y;
        final float z = origin.z - (float) camera.z;
        queries.put("distance_from_camera", (float) Math.sqrt(x * x + y * y + z * z));
        queries.put("anim_time", ZERO);
        queries.put("delta_time", ZERO);
        queries.put("frame_alpha", 0.0F);
        queries.put("life_time", 0.0F);
        queries.putAll(BedrockParticleCounts.UNBOUND);
        queries.putIfAbsent("spellcolor", BedrockMolangColor.ZERO);
        return Map.copyOf(queries);
    }

    /**
     * Scales per-tick movement by 20 into blocks per second, counting the vertical part too. For
     * example, movement 0.1, 0, 0 gives 2.0.
     */
    public static float groundSpeed(final Vec3 movement) {
        final float x = (float) movement.x * 20.0F;
        final float y = (float) movement.y * 20.0F;
        final float z = (float) movement.z * 20.0F;
        return (float) Math.sqrt(z * z + (y * y + x * x));
    }
}
