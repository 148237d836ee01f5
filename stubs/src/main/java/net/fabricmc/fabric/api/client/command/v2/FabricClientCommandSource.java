/*
 * Stand-in for Fabric's client command source (Fabric is not served): who runs a client command.
 * The mod's commands read nothing from it.
 */
package net.fabricmc.fabric.api.client.command.v2;

public interface FabricClientCommandSource {
}
