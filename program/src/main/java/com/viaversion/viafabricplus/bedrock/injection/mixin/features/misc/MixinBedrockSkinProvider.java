/*
 * Adds party details to the skin claims the protocol builds for the local player. After the claims
 * map has been built, it is changed in place if the addon's current account belongs to a party.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.misc;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.party.BedrockPartyService;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Map;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.draberia.viabedrock.protocol.provider.SkinProvider;
import net.draberia.viabedrock.protocol.storage.AuthData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkinProvider.class, remap = false)
public abstract class MixinBedrockSkinProvider {

    @Inject(method = "getClientPlayerSkin", at = @At("RETURN"))
    private void addPartyClaims(
        final UserConnection user,
        final CallbackInfoReturnable<Map<String, Object>> cir
    ) {
        final var addon = ViaFabricPlusBedrock.impl();
        // Without a loaded addon or an account source, the claims go out unchanged.
        if (addon == null || addon.account() == null) {
            return;
        }

        final var account = addon.account().get();
        final var party = BedrockPartyService.current(account);
        final var auth = user.get(AuthData.class);
        // The claims are added only when this connection was authenticated with the current
        // account, which means its session public key equals the key in the connection's auth
        // data.
        if (account == null || party == null || auth == null
            || !account.getSessionKeyPair().getPublic().equals(auth.getSessionKeyPair().getPublic())) {
            return;
        }

        // Only the cached Xbox profile is read; if none is cached yet, no claims are added.
        final var profile = account.getXboxUserProfile().getCached();
        if (profile == null) {
            return;
        }

        // IsPartyLeader is true only when the profile's id equals the party's leader XUID.
        final var claims = cir.getReturnValue();
        claims.put("PartyId", party.id());
        claims.put("IsPartyLeader", profile.getId().equals(party.leaderXuid()));
    }
}
