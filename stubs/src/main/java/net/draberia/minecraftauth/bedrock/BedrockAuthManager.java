/*
 * Stand-in for the sign-in library's Bedrock account: its session key pair and its cached Xbox user
 * profile. No sign-in service is called; both are what the account is made with.
 */
package net.draberia.minecraftauth.bedrock;

import java.security.KeyPair;

import net.draberia.minecraftauth.xbl.model.XblUserProfile;

public final class BedrockAuthManager {
    private final KeyPair sessionKeyPair;
    private final Cached<XblUserProfile> xboxUserProfile;

    public BedrockAuthManager(final KeyPair sessionKeyPair, final XblUserProfile xboxUserProfile) {
        this.sessionKeyPair = sessionKeyPair;
        this.xboxUserProfile = new Cached<>(xboxUserProfile);
    }

    public KeyPair getSessionKeyPair() {
        return this.sessionKeyPair;
    }

    public Cached<XblUserProfile> getXboxUserProfile() {
        return this.xboxUserProfile;
    }

    /**
     * A value the account has fetched before, or null when it has none.
     */
    public static final class Cached<T> {
        private final T cached;

        Cached(final T cached) {
            this.cached = cached;
        }

        public T getCached() {
            return this.cached;
        }
    }
}
