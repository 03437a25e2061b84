/*
 * Fills in the chunk-count interface on the protocol's chunk tracker by reading the sizes of three
 * of its private collections. The tracker is not changed. It is a library class rather than a game
 * class, so the mixin turns remapping off.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.access;

import com.viaversion.viafabricplus.bedrock.injection.access.IChunkTracker;
import com.viaversion.viaversion.libs.fastutil.longs.Long2ObjectMap;

import java.util.PriorityQueue;
import java.util.Set;

import net.draberia.viabedrock.api.chunk.BedrockChunk;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = ChunkTracker.class, remap = false)
public abstract class MixinChunkTracker implements IChunkTracker {

    @Shadow
    @Final
    private PriorityQueue<?> subChunkRequests;

    @Shadow
    @Final
    private Set<?> pendingSubChunks;

    @Shadow
    @Final
    private Long2ObjectMap<BedrockChunk> chunks;

    @Override
    public int viaFabricPlusBedrock$getSubChunkRequests() {
        // The size of the request queue, the number of requests not yet sent; nothing is polled or
        // removed.
        return subChunkRequests.size();
    }

    @Override
    public int viaFabricPlusBedrock$getPendingSubChunks() {
        return pendingSubChunks.size();
    }

    @Override
    public int viaFabricPlusBedrock$getChunks() {
        // The number of chunks currently stored by the tracker, counted by their long keys.
        return chunks.size();
    }
}
