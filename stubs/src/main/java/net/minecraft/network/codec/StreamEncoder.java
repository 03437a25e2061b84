/*
 * Stand-in for the game client's StreamEncoder: writes one value to a buffer.
 */
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
