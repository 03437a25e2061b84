package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

/**
 * A Bedrock item stack as the network sends it: the item's runtime id and auxiliary value, the
 * block it places, its blocking ticks, the blocks it may be placed on and break, its user data
 * (null when it has none) and its count.
 */
public record BedrockItem(int identifier, short data, int blockRuntimeId, long blockingTicks, String[] canPlace, String[] canBreak, CompoundTag tag, int amount) {
}
