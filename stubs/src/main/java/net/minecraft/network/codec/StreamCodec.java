/*
 * Stand-in for the game's stream codec (the game is not served): a decoder and an encoder for one
 * value type over one buffer type.
 */
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, ValueFirstEncoder<B, V> {
}
