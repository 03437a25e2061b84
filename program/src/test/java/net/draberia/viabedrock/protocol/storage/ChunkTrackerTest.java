package net.draberia.viabedrock.protocol.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.fastutil.longs.Long2ObjectMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.PriorityQueue;
import java.util.Set;

import net.draberia.viabedrock.api.chunk.BedrockChunk;
import org.junit.jupiter.api.Test;

/**
 * The add-on's MixinChunkTracker shadows these final fields by name and type and reports their sizes,
 * so a new tracker must count zero everywhere and a stored chunk must be counted.
 */
class ChunkTrackerTest {

    @Test
    void countsReadTheShadowedFields() throws ReflectiveOperationException {
        final ChunkTracker tracker = new ChunkTracker(new UserConnection());

        assertEquals(0, ChunkTrackerTest.<Collection<?>>shadowed(tracker, "subChunkRequests", PriorityQueue.class).size());
        assertEquals(0, ChunkTrackerTest.<Collection<?>>shadowed(tracker, "pendingSubChunks", Set.class).size());
        final Long2ObjectMap<BedrockChunk> chunks = shadowed(tracker, "chunks", Long2ObjectMap.class);
        chunks.put(7L, new BedrockChunk());
        assertEquals(1, ChunkTrackerTest.<Long2ObjectMap<?>>shadowed(tracker, "chunks", Long2ObjectMap.class).size());
    }

    @SuppressWarnings("unchecked")
    private static <T> T shadowed(final ChunkTracker tracker, final String name, final Class<?> type) throws ReflectiveOperationException {
        final Field field = ChunkTracker.class.getDeclaredField(name);
        assertEquals(type, field.getType());
        assertTrue(Modifier.isFinal(field.getModifiers()));
        field.setAccessible(true);
        return (T) field.get(tracker);
    }
}
