/*
 * Stand-in for the game's clientbound custom payload packet (the game is not served): it carries
 * one payload.
 */
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) {
}
