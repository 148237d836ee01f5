/*
 * Stand-in for Forge's event network channel (Forge is not served): a channel whose payloads go to
 * listeners as CustomPayloadEvents.
 */
package net.minecraftforge.network;

import java.util.function.Consumer;

import net.minecraftforge.event.network.CustomPayloadEvent;

public final class EventNetworkChannel extends Channel {
   EventNetworkChannel(String name, int version, VersionTest versionTest) {
      super(name, version, versionTest);
   }

   public void addListener(Consumer<CustomPayloadEvent> listener) {
      this.listeners.add(listener);
   }
}
