/*
 * Keeps, per connection, the set of payload channel names the client has announced: update adds
 * every given name on register and removes every given name otherwise, and hasChannel answers
 * membership.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The payload channels the Java client listens on, as its minecraft:register and minecraft:unregister payloads say.
 */
public final class ChannelStorage extends StoredObject {
    /**
     * A concurrent key set, so it can be read and changed from different threads without a lock;
     * registering a name twice leaves one entry, and removing an unknown name changes nothing.
     */
    private final Set<String> channels = ConcurrentHashMap.newKeySet();

    public ChannelStorage(final UserConnection user) {
        super(user);
    }

    public boolean hasChannel(final String channel) {
        return this.channels.contains(channel);
    }

    public void update(final Collection<String> channels, final boolean register) {
        if (register) {
            this.channels.addAll(channels);
        } else {
            this.channels.removeAll(channels);
        }
    }

}
