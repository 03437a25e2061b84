/*
 * Stand-in for the protocol host's UserConnection: one player's connection with its storages and protocol states.
 */
package com.viaversion.viaversion.api.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConnection {
    private final Map<Class<?>, StorableObject> storedObjects = new ConcurrentHashMap<>();
    private final ProtocolInfo protocolInfo = new ProtocolInfo();

    public <T extends StorableObject> T get(final Class<T> objectClass) {
        return objectClass.cast(this.storedObjects.get(objectClass));
    }

    public boolean has(final Class<? extends StorableObject> objectClass) {
        return this.storedObjects.containsKey(objectClass);
    }

    public void put(final StorableObject object) {
        this.storedObjects.put(object.getClass(), object);
    }

    public ProtocolInfo getProtocolInfo() {
        return this.protocolInfo;
    }
}
