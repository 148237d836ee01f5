/*
 * Stand-in for Forge's packet distributor (Forge is not served): SERVER addresses the server,
 * PLAYER one player's client. Every player's client is this process's client, so a target only
 * needs to know which end it addresses.
 */
package net.minecraftforge.network;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
   public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(true);
   public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(false);

   private final boolean toServer;

   private PacketDistributor(boolean toServer) {
      this.toServer = toServer;
   }

   public PacketTarget with(T input) {
      Objects.requireNonNull(input, "target");
      return new PacketTarget(this.toServer);
   }

   public PacketTarget noArg() {
      return new PacketTarget(this.toServer);
   }

   public static final class PacketTarget {
      final boolean toServer;

      private PacketTarget(boolean toServer) {
         this.toServer = toServer;
      }
   }
}
