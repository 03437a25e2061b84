/*
 * Stand-in for the NBT library's TagLimiter: bounds the bytes and nesting depth a read may take.
 */
package com.viaversion.nbt.limiter;

public final class TagLimiter {
    private final int maxBytes;
    private final int maxLevels;
    private int bytes;

    private TagLimiter(final int maxBytes, final int maxLevels) {
        this.maxBytes = maxBytes;
        this.maxLevels = maxLevels;
    }

    public static TagLimiter create(final int maxBytes, final int maxLevels) {
        return new TagLimiter(maxBytes, maxLevels);
    }

    public void countBytes(final int count) {
        this.bytes += count;
        if (this.bytes > this.maxBytes) throw new IllegalArgumentException("NBT exceeds " + this.maxBytes + " bytes");
    }

    public void checkLevel(final int level) {
        if (level > this.maxLevels) throw new IllegalArgumentException("NBT nests deeper than " + this.maxLevels);
    }
}
