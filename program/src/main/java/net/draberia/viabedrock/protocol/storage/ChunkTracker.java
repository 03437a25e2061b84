package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.fastutil.longs.Long2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;

import net.draberia.viabedrock.api.chunk.BedrockChunk;

/**
 * The connection's chunks, keyed by packed chunk position, with the sub-chunk requests still to send
 * and the sub-chunks asked for and not yet answered. The add-on reads only their sizes, by these
 * field names, so the names and types stay as they are.
 */
public final class ChunkTracker extends StoredObject {
    private final PriorityQueue<?> subChunkRequests = new PriorityQueue<>();
    private final Set<?> pendingSubChunks = new HashSet<>();
    private final Long2ObjectMap<BedrockChunk> chunks = new Long2ObjectOpenHashMap<>();

    public ChunkTracker(final UserConnection user) {
        super(user);
    }
}
