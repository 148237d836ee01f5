/*
 * Stand-in for the game's stream decoder (the game is not served): reads one value from a buffer.
 */
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
   T decode(I buffer);
}
