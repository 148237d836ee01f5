/*
 * Stand-in for Forge's custom payload event (Forge is not served): the received buffer and a
 * context telling the side, the sender on the server side, and whether a listener handled it.
 */
package net.minecraftforge.event.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public final class CustomPayloadEvent {
   private final FriendlyByteBuf payload;
   private final Context source;

   public CustomPayloadEvent(FriendlyByteBuf payload, Context source) {
      this.payload = payload;
      this.source = source;
   }

   public FriendlyByteBuf getPayload() {
      return this.payload;
   }

   public Context getSource() {
      return this.source;
   }

   public static final class Context {
      private final boolean serverSide;
      private final ServerPlayer sender;
      private volatile boolean packetHandled;

      public Context(boolean serverSide, ServerPlayer sender) {
         this.serverSide = serverSide;
         this.sender = sender;
      }

      public boolean isServerSide() {
         return this.serverSide;
      }

      public ServerPlayer getSender() {
         return this.sender;
      }

      public void setPacketHandled(boolean handled) {
         this.packetHandled = handled;
      }

      public boolean getPacketHandled() {
         return this.packetHandled;
      }
   }
}
