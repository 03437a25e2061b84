/*
 * Tests that the party claims join only the login of the signed-in account. Each test makes a new
 * session key pair and an account built on it, and signs that account in. A login stores AuthData
 * with a session key on a fresh connection, takes the provider's claims map and runs the mixin's
 * handler on that same map, and the claims it holds afterwards are checked. Matching keys with the
 * account's party give PartyId and IsPartyLeader; another key pair gives no PartyId.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.mixin.Injector;
import com.viaversion.viafabricplus.bedrock.party.BedrockPartyService;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.draberia.minecraftauth.xbl.model.XblUserProfile;
import net.draberia.viabedrock.protocol.provider.SkinProvider;
import net.draberia.viabedrock.protocol.storage.AuthData;
import net.fabricmc.fabric.impl.client.ClientHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Job 16: the signed-in account's party joins the skin claims of a login made with that account's
 * session key, and of no other.
 */
class MixinBedrockSkinProviderTest {
    /**
     * The account's own id; a party whose leader id equals it makes this player the leader.
     */
    private static final String XUID = "2535400000000001";

    private final KeyPair session = keys();
    private final BedrockAuthManager account = new BedrockAuthManager(this.session, new XblUserProfile(XUID));

    @BeforeEach
    void signIn() throws Exception {
        ClientHost.startMods();
        ViaFabricPlusBedrock.impl().account().set(this.account);
    }

    @AfterEach
    void signOut() {
        // Clears the party and signs out, so no other test sees this account's state.
        BedrockPartyService.set(this.account, null);
        ViaFabricPlusBedrock.impl().account().set(null);
    }

    @Test
    void partyClaimsJoinOnlyTheAccountsOwnLogin() throws Throwable {
        // A party led by this account's own id, so the login should carry its id and the leader
        // flag true.
        BedrockPartyService.set(this.account, new BedrockPartyService.Party("party-1", XUID));
        final Map<String, Object> claims = login(this.session);
        assertEquals("party-1", claims.get("PartyId"));
        assertEquals(true, claims.get("IsPartyLeader"));

        // A fresh key pair differs from the account's session key, so no party claims are added.
        assertFalse(login(keys()).containsKey("PartyId"));

        // The same account, now in a party led by another id, so the leader flag turns false.
        BedrockPartyService.set(this.account, new BedrockPartyService.Party("party-2", "2535400000000002"));
        assertEquals(false, login(this.session).get("IsPartyLeader"));
    }

    private static Map<String, Object> login(final KeyPair session) throws Throwable {
        final UserConnection user = new UserConnection();
        // The stored AuthData carries the session key that the handler compares with the
        // account's.
        user.put(new AuthData(user, session));
        // The handler changes this map in place through the callback's return value, so after the
        // call the same map holds any party claims.
        final Map<String, Object> claims = new SkinProvider().getClientPlayerSkin(user);
        Injector.call(MixinBedrockSkinProvider.class, new MixinBedrockSkinProvider() {
        }, "addPartyClaims", user, new CallbackInfoReturnable<>("getClientPlayerSkin", false, claims));
        return claims;
    }

    private static KeyPair keys() {
        try {
            // Uses the provider's default EC parameters; each call makes a new pair, unequal to
            // any other.
            return KeyPairGenerator.getInstance("EC").generateKeyPair();
        } catch (final java.security.NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
