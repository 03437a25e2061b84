/*
 * Tests that the chunk tracker's count accessors report the sizes of the tracker's own
 * collections. Each shadow field of the mixin is found by name in ChunkTracker, checked against
 * it, and pointed at the tracker's object by reflection; one chunk is then added, and the three
 * counts are read back.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.injection.access.IChunkTracker;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.fastutil.longs.Long2ObjectMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.draberia.viabedrock.api.chunk.BedrockChunk;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;

import org.junit.jupiter.api.Test;

/**
 * Job 17: the counts read the tracker's own queue, set and map. The applied mixin binds each shadow
 * field to the target field of the same name and type; the test binds them the same way.
 */
class MixinChunkTrackerTest {

    @Test
    @SuppressWarnings("unchecked")
    void countsReadTheTrackersFields() throws ReflectiveOperationException {
        final ChunkTracker tracker = new ChunkTracker(new UserConnection());
        // An empty anonymous subclass gives an instance of the mixin class whose shadow fields are
        // still unset until the loop fills them.
        final IChunkTracker counts = new MixinChunkTracker() {
        };
        for (final Field shadow : MixinChunkTracker.class.getDeclaredFields()) {
            final Field target = ChunkTracker.class.getDeclaredField(shadow.getName());
            // Requiring the same generic type makes the test fail when a ChunkTracker field is
            // renamed or retyped, just as binding by name and type would.
            assertEquals(target.getGenericType(), shadow.getGenericType());
            // A final field is never reassigned, so the collection a shadow field points at stays
            // the one the tracker uses.
            assertTrue(Modifier.isFinal(target.getModifiers()));
            target.setAccessible(true);
            shadow.setAccessible(true);
            // Only the reference is copied, so what is later put into the tracker's collections
            // shows through the shadow fields.
            shadow.set(counts, target.get(tracker));
        }
        final Field chunks = ChunkTracker.class.getDeclaredField("chunks");
        chunks.setAccessible(true);
        ((Long2ObjectMap<BedrockChunk>) chunks.get(tracker)).put(7L, new BedrockChunk());

        // The queue and the set were never filled, so they count 0; the one chunk put under key 7
        // makes the map count 1.
        assertEquals(0, counts.viaFabricPlusBedrock$getSubChunkRequests());
        assertEquals(0, counts.viaFabricPlusBedrock$getPendingSubChunks());
        assertEquals(1, counts.viaFabricPlusBedrock$getChunks());
    }
}
