/*
 * Stand-in for the game's member encoder (the game is not served): a value writes itself into a
 * buffer, so the value comes first.
 */
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
   void encode(T value, O buffer);
}
