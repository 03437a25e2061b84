package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.security.KeyPair;

/**
 * The sign-in data a connection logged in with. The session key pair signs the login, so the add-on
 * compares its public key with the account's to tell whether this connection belongs to that
 * account.
 */
public final class AuthData extends StoredObject {
    private final KeyPair sessionKeyPair;

    public AuthData(final UserConnection user, final KeyPair sessionKeyPair) {
        super(user);
        this.sessionKeyPair = sessionKeyPair;
    }

    public KeyPair getSessionKeyPair() {
        return this.sessionKeyPair;
    }
}
