package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.UUID;

/**
 * El nombre y el UUID de Java del jugador.
 */
public record JavaIdentityStorage(String username, UUID uuid) implements StorableObject {
}
