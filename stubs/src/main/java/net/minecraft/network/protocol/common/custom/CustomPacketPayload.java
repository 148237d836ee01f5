/*
 * Stand-in for the game's custom payload (the game is not served): a payload names its type, a
 * type is the channel id, and codec(...) joins a member encoder and a decoder into a codec.
 */
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamMemberEncoder;
import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
   Type<? extends CustomPacketPayload> type();

   static <B, T extends CustomPacketPayload> StreamCodec<B, T> codec(StreamMemberEncoder<B, T> encoder, StreamDecoder<B, T> decoder) {
      return new StreamCodec<B, T>() {
         @Override
         public T decode(B buffer) {
            return decoder.decode(buffer);
         }

         @Override
         public void encode(B buffer, T value) {
            encoder.encode(value, buffer);
         }
      };
   }

   record Type<T extends CustomPacketPayload>(ResourceLocation id) {
   }
}
