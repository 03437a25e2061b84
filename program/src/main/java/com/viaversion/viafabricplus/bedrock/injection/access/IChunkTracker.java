/*
 * Read-only counts of a chunk tracker's sub-chunk requests, pending sub-chunks and chunks.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

public interface IChunkTracker {
    int viaFabricPlusBedrock$getSubChunkRequests();

    int viaFabricPlusBedrock$getPendingSubChunks();

    int viaFabricPlusBedrock$getChunks();
}
