/*
 * Stand-in for what the game decodes a custom payload on an unregistered channel to (the game is
 * not served): the channel id and the bytes that came with it.
 */
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public record DiscardedPayload(ResourceLocation id, byte[] data) implements CustomPacketPayload {
   @Override
   public Type<DiscardedPayload> type() {
      return new Type<>(this.id);
   }
}
