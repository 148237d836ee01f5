/*
 * Stand-in for the game's network buffer (the game is not served): a Netty buffer over another
 * one. Extending Netty's DuplicatedByteBuf shares the wrapped buffer's bytes while keeping its own
 * reader and writer index, as the game's wrapper does.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
   public FriendlyByteBuf(ByteBuf source) {
      super(source);
   }
}
