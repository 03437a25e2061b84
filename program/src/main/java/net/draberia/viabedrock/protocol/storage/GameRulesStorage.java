package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game rules the Bedrock server sent for this connection, by name; a rule it never sent is
 * null.
 */
public final class GameRulesStorage extends StoredObject {
    private final Map<String, Object> rules = new ConcurrentHashMap<>();

    public GameRulesStorage(final UserConnection user) {
        super(user);
    }

    public Object getGameRule(final String name) {
        return this.rules.get(name);
    }
}
