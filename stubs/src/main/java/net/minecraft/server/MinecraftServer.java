/*
 * Stand-in for the game's server (the game is not served): only what the mod calls, a message of
 * the day that names the world and whether guests' accounts are checked.
 */
package net.minecraft.server;

public class MinecraftServer {
   private final String motd;
   private final boolean onlineMode;

   public MinecraftServer(String motd, boolean onlineMode) {
      this.motd = motd;
      this.onlineMode = onlineMode;
   }

   public String getMotd() {
      return this.motd;
   }

   public boolean usesAuthentication() {
      return this.onlineMode;
   }
}
