package net.draberia.viabedrock.protocol.provider;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the skin claims the client player logs in with.
 */
public class SkinProvider {
    private static final int SKIN_SIZE = 64;

    /**
     * A new mutable map on each call: the add-on adds its own claims to the returned map in place.
     * The source of the player's Java skin is not in the build, so the skin is a blank 64x64 RGBA
     * image with the wide arm model.
     */
    public Map<String, Object> getClientPlayerSkin(final UserConnection user) {
        final Map<String, Object> claims = new HashMap<>();
        claims.put("SkinImageWidth", SKIN_SIZE);
        claims.put("SkinImageHeight", SKIN_SIZE);
        claims.put("SkinData", Base64.getEncoder().encodeToString(new byte[SKIN_SIZE * SKIN_SIZE * 4]));
        claims.put("ArmSize", "wide");
        return claims;
    }
}
