/*
 * Stand-in for the game's serverbound custom payload packet (the game is not served): it carries
 * one payload.
 */
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) {
}
