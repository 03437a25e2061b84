package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

/**
 * A Bedrock item stack as the server sends it: network id, auxiliary value, block runtime id, user data, the
 * blocks it may be placed on or may break, and its blocking ticks.
 */
public record BedrockItem(int identifier, short data, int blockRuntimeId, CompoundTag tag, String[] canPlace, String[] canBreak, long blockingTicks) {
}
