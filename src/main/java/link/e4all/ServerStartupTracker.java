/*
 * Names a server for the log: the world's message of the day and whether the server checks guests'
 * accounts (offline worlds admit any name, which is worth seeing next to the session's start).
 */
package link.e4all;

import net.minecraft.server.MinecraftServer;

public final class ServerStartupTracker {
   private ServerStartupTracker() {
   }

   public static String describe(MinecraftServer server) {
      return "\"" + server.getMotd() + "\", " + (server.usesAuthentication() ? "online mode" : "offline mode");
   }
}
