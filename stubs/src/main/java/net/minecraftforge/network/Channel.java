/*
 * Stand-in for Forge's network channel (Forge is not served). Both ends of the connection are this
 * process: a send copies the buffer it was given, checks the other end's protocol version (this
 * channel's own) against the version test, and hands the copy to the channel's listeners as a
 * CustomPayloadEvent - server side with the client's local player as sender for the SERVER target,
 * client side for a PLAYER target.
 */
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class Channel {
   private final String name;
   private final int version;
   private final VersionTest versionTest;
   final List<Consumer<CustomPayloadEvent>> listeners = new CopyOnWriteArrayList<>();

   Channel(String name, int version, VersionTest versionTest) {
      this.name = name;
      this.version = version;
      this.versionTest = versionTest;
   }

   public void send(Object msg, PacketDistributor.PacketTarget target) {
      if (!(msg instanceof FriendlyByteBuf buf)) {
         throw new IllegalArgumentException("channel " + this.name + " sends a FriendlyByteBuf, not " + msg);
      }
      // A refused version means the other end never opened this channel, so nothing arrives.
      if (!this.versionTest.accepts(this.version)) {
         return;
      }
      // copiedBuffer takes the readable bytes without moving the sender's reader index.
      FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.copiedBuffer(buf));
      CustomPayloadEvent.Context context = new CustomPayloadEvent.Context(target.toServer, target.toServer ? Minecraft.getInstance().player : null);
      CustomPayloadEvent event = new CustomPayloadEvent(wire, context);
      for (Consumer<CustomPayloadEvent> listener : this.listeners) {
         listener.accept(event);
      }
      if (!context.getPacketHandled()) {
         System.err.println("stand-in Forge: a payload on " + this.name + " was left unhandled");
      }
   }

   @FunctionalInterface
   public interface VersionTest {
      boolean accepts(int remoteVersion);
   }
}
