/*
 * Stand-in for Fabric's payload type registry (Fabric is not served): one registry per play
 * direction, each putting a payload type's codec on that direction of the stand-in wire. A public
 * class, because callers look register up on the registry's own class and invoke it.
 */
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PlayWire;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry {
   private static final PayloadTypeRegistry PLAY_C2S = new PayloadTypeRegistry(PlayWire.C2S);
   private static final PayloadTypeRegistry PLAY_S2C = new PayloadTypeRegistry(PlayWire.S2C);

   private final PlayWire wire;

   private PayloadTypeRegistry(PlayWire wire) {
      this.wire = wire;
   }

   public static PayloadTypeRegistry playC2S() {
      return PLAY_C2S;
   }

   public static PayloadTypeRegistry playS2C() {
      return PLAY_S2C;
   }

   public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec) {
      this.wire.registerCodec(type.id(), codec);
   }
}
