/*
 * Stand-in for Fabric's client command helpers (Fabric is not served): literal words of client
 * commands.
 */
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public final class ClientCommandManager {
   private ClientCommandManager() {
   }

   public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
      return LiteralArgumentBuilder.literal(name);
   }
}
