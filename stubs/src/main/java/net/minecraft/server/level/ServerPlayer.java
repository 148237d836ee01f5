/*
 * Stand-in for the game's server-side player (the game is not served): a player known by its
 * scoreboard name.
 */
package net.minecraft.server.level;

public class ServerPlayer {
   private final String name;

   public ServerPlayer(String name) {
      this.name = name;
   }

   public String getScoreboardName() {
      return this.name;
   }

   @Override
   public String toString() {
      return "ServerPlayer[" + this.name + "]";
   }
}
