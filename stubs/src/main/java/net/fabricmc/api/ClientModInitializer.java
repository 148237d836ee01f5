/*
 * Stand-in for Fabric's client entrypoint (Fabric is not served): what the loader calls once the
 * client starts.
 */
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
   void onInitializeClient();
}
