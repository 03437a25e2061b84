package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.draberia.viabedrock.api.model.entity.Entity;

/**
 * The entities of one connection by Bedrock runtime id. The connection's own player is set when the game starts; no
 * packet that adds other entities is handled in this build.
 */
public final class EntityTracker extends StoredObject {
    private final Map<Long, Entity> entities = new ConcurrentHashMap<>();
    private Entity clientPlayer;

    public EntityTracker(final UserConnection user) {
        super(user);
    }

    public Entity getEntityByRid(final long runtimeId) {
        return this.entities.get(runtimeId);
    }

    public Entity getClientPlayer() {
        return this.clientPlayer;
    }

    public void setClientPlayer(final Entity clientPlayer) {
        this.clientPlayer = clientPlayer;
        this.entities.put(clientPlayer.runtimeId(), clientPlayer);
    }

}
