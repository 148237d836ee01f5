/*
 * Stand-in for Fabric's server-side play networking (Fabric is not served). Receivers get what a
 * client sent on the client-to-server direction of the stand-in wire, with the sending player in
 * their context; sends go out on the server-to-client direction to the one client of the process.
 */
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PlayWire;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
   private ServerPlayNetworking() {
   }

   @SuppressWarnings("unchecked")
   public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
      PlayWire.C2S.registerReceiver(type.id(), (payload, sender) -> handler.receive((T) payload, new Delivery(sender)));
      return true;
   }

   public static void send(ServerPlayer player, CustomPacketPayload payload) {
      PlayWire.S2C.send(payload, player);
   }

   public static void send(ServerPlayer player, ResourceLocation channel, FriendlyByteBuf buf) {
      PlayWire.S2C.send(channel, buf, player);
   }

   @FunctionalInterface
   public interface PlayPayloadHandler<T extends CustomPacketPayload> {
      void receive(T payload, Context context);
   }

   public interface Context {
      ServerPlayer player();
   }

   private record Delivery(ServerPlayer player) implements Context {
   }
}
