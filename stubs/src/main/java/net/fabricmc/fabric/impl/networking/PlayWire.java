/*
 * Plumbing of the Fabric networking stand-ins (Fabric and the game are not served): one direction
 * of the play connection inside one process. The payload type registry puts each channel's codec
 * here and the networking facades put each channel's receiver here. A typed send encodes the
 * payload with its channel's codec; an untyped send copies the bytes it was given. Either way the
 * bytes are then read back as the receiving side does, with the channel's codec or, for a channel
 * nobody registered, as a DiscardedPayload, and handed to that channel's receiver if it has one.
 */
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class PlayWire {
   public static final PlayWire C2S = new PlayWire();
   public static final PlayWire S2C = new PlayWire();

   private final Map<ResourceLocation, StreamCodec<? super FriendlyByteBuf, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();
   // The player is the sender for the server side and the addressee for the client side.
   private final Map<ResourceLocation, BiConsumer<CustomPacketPayload, ServerPlayer>> receivers = new ConcurrentHashMap<>();

   private PlayWire() {
   }

   public void registerCodec(ResourceLocation id, StreamCodec<? super FriendlyByteBuf, ? extends CustomPacketPayload> codec) {
      if (this.codecs.putIfAbsent(id, codec) != null) {
         throw new IllegalArgumentException("payload type " + id + " is already registered");
      }
   }

   public void registerReceiver(ResourceLocation id, BiConsumer<CustomPacketPayload, ServerPlayer> receiver) {
      this.receivers.put(id, receiver);
   }

   @SuppressWarnings("unchecked")
   public void send(CustomPacketPayload payload, ServerPlayer player) {
      ResourceLocation id = payload.type().id();
      StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) this.codecs.get(id);
      if (codec == null) {
         throw new IllegalArgumentException("payload type " + id + " is not registered for this direction");
      }
      FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
      codec.encode(wire, payload);
      this.carry(id, wire, player);
   }

   public void send(ResourceLocation id, FriendlyByteBuf buf, ServerPlayer player) {
      // copiedBuffer takes the readable bytes without moving the sender's reader index.
      this.carry(id, new FriendlyByteBuf(Unpooled.copiedBuffer(buf)), player);
   }

   @SuppressWarnings("unchecked")
   private void carry(ResourceLocation id, ByteBuf wire, ServerPlayer player) {
      StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) this.codecs.get(id);
      FriendlyByteBuf in = new FriendlyByteBuf(wire);
      CustomPacketPayload payload;
      if (codec != null) {
         payload = codec.decode(in);
      } else {
         byte[] rest = new byte[in.readableBytes()];
         in.readBytes(rest);
         payload = new DiscardedPayload(id, rest);
      }
      BiConsumer<CustomPacketPayload, ServerPlayer> receiver = this.receivers.get(id);
      if (receiver != null) {
         receiver.accept(payload, player);
      }
   }
}
