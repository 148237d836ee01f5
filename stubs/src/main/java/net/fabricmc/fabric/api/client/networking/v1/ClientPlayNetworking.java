/*
 * Stand-in for Fabric's client-side play networking (Fabric is not served). Receivers get what the
 * server sent on the server-to-client direction of the stand-in wire; sends go out on the
 * client-to-server direction, from the client's local player.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.impl.networking.PlayWire;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class ClientPlayNetworking {
   // The voice code's client receiver reads nothing from its context, so it carries nothing.
   private static final Context CONTEXT = new Context() {
   };

   private ClientPlayNetworking() {
   }

   @SuppressWarnings("unchecked")
   public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
      PlayWire.S2C.registerReceiver(type.id(), (payload, addressee) -> handler.receive((T) payload, CONTEXT));
      return true;
   }

   public static void send(CustomPacketPayload payload) {
      PlayWire.C2S.send(payload, Minecraft.getInstance().player);
   }

   public static void send(ResourceLocation channel, FriendlyByteBuf buf) {
      PlayWire.C2S.send(channel, buf, Minecraft.getInstance().player);
   }

   @FunctionalInterface
   public interface PlayPayloadHandler<T extends CustomPacketPayload> {
      void receive(T payload, Context context);
   }

   public interface Context {
   }
}
