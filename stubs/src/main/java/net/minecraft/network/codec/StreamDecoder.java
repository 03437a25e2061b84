/*
 * Stand-in for the game client's StreamDecoder: reads one value from a buffer.
 */
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
