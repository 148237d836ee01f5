/*
 * Stand-in for Fabric's client command registration event (Fabric is not served): mods register
 * callbacks that add their commands to a dispatcher; the stand-in client fills a dispatcher through
 * EVENT's invoker when it runs a command.
 */
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
   Event<ClientCommandRegistrationCallback> EVENT = new Event<>(callbacks -> (dispatcher, registryAccess) -> {
      for (ClientCommandRegistrationCallback callback : callbacks) {
         callback.register(dispatcher, registryAccess);
      }
   });

   void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
