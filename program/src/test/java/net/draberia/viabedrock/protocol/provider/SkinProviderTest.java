package net.draberia.viabedrock.protocol.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SkinProviderTest {

    /**
     * The add-on's MixinBedrockSkinProvider puts its party claims into the returned map in place.
     */
    @Test
    void claimsAreAFreshMutableMapWithTheSkinImage() {
        final SkinProvider provider = new SkinProvider();
        final UserConnection user = new UserConnection();

        final Map<String, Object> claims = provider.getClientPlayerSkin(user);
        claims.put("PartyId", "party");

        assertFalse(provider.getClientPlayerSkin(user).containsKey("PartyId"));
        final int width = (int) claims.get("SkinImageWidth");
        final int height = (int) claims.get("SkinImageHeight");
        assertEquals(width * height * 4, Base64.getDecoder().decode((String) claims.get("SkinData")).length);
    }
}
