/*
 * Holds one frame's time, body yaw and camera offset, and turns them into the named query map that
 * a Bedrock animation frame evaluates. input always supplies the body rotation, the life time and
 * a rotation_to_camera function, and adds variant, property, flag and spell colour queries when an
 * actor snapshot is given. rotationToCamera converts the camera offset into yaw or pitch degrees.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockMolangColor;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

public record BedrockActorFrame(float seconds, float bodyYaw, double cameraOffsetX, double cameraOffsetY, double cameraOffsetZ) {

    public BedrockActorAnimation.Frame input(final NativeActorMessage.Snapshot actor) {
        final Map<String, Object> queries = new HashMap<>();
        queries.put("body_y_rotation", bodyYaw);
        queries.put("life_time", seconds);
        // This query accepts exactly one numeric argument (0 for pitch, 1 for yaw), and any other
        // call yields 0.
        queries.put("rotation_to_camera", (BedrockActorAnimation.Query) args -> {
            if (args.size() == 1 && args.getFirst() instanceof Number axis) {
                return rotationToCamera(axis.intValue());
            }
            return 0.0F;
        });
        // With a null actor, only the three queries above exist.
        if (actor != null) {
            queries.put("variant", actor.variant());
            queries.put("mark_variant", actor.markVariant());
            // The lookup uses the string form of the first argument, and no arguments or a missing
            // key both give 0.
            queries.put("property", (BedrockActorAnimation.Query) args ->
                args.isEmpty()
                    ? Float.valueOf(0.0F)
                    : actor.properties().getOrDefault(String.valueOf(args.getFirst()), 0.0F)
            );
            queries.put("has_property", (BedrockActorAnimation.Query) args ->
                !args.isEmpty() && actor.properties().containsKey(String.valueOf(args.getFirst()))
            );
            queries.put("is_charging", actor.flags().contains(ActorFlags.CHARGING));
            queries.put("is_sneaking", actor.flags().contains(ActorFlags.SNEAKING));
            queries.put("is_riding", actor.flags().contains(ActorFlags.RIDING));
            queries.put("is_baby", actor.flags().contains(ActorFlags.BABY));
            // A missing spell colour maps to ZERO instead of leaving null in the map.
            queries.put("spellcolor", actor.spellColor() == null ? BedrockMolangColor.ZERO : BedrockMolangColor.fromArgb(actor.spellColor()));
        }
        return new BedrockActorAnimation.Frame(queries, Map.of());
    }

    public float rotationToCamera(final int axis) {
        // Axes outside 0 and 1 return 0 without using the offset.
        if (axis < 0 || axis > 1) {
            return 0.0F;
        }

        final double len = Math.sqrt(cameraOffsetX * cameraOffsetX + cameraOffsetY * cameraOffsetY + cameraOffsetZ * cameraOffsetZ);
        // An offset shorter than 1e-4 becomes the zero vector to avoid dividing by a near-zero
        // length. Both atan2 calls then see zeros, giving a yaw of -90 and a pitch of 0.
        final double x = len < 1.0E-4 ? 0.0 : cameraOffsetX / len;
        final double y = len < 1.0E-4 ? 0.0 : cameraOffsetY / len;
        final double z = len < 1.0E-4 ? 0.0 : cameraOffsetZ / len;
        // Example: offset (0,0,1) gives yaw atan2(1,0)=90 minus 90 = 0. Offset (1,1,0) normalises
        // to x=y=0.707, giving yaw -90 and pitch -atan2(0.707,0.707) = -45.
        return axis == 1
            ? (float) Math.toDegrees(Math.atan2(z, x)) - 90.0F
            : (float) -Math.toDegrees(Math.atan2(y, Math.sqrt(x * x + z * z)));
    }

}
