/*
 * Stand-in for the game's other encoder shape (the game is not served). The voice code calls it
 * as encode(buf, value), so the buffer comes first here, as in the encoding half of a codec.
 */
package net.minecraft.network.codec;

@FunctionalInterface
public interface ValueFirstEncoder<O, T> {
   void encode(O buffer, T value);
}
