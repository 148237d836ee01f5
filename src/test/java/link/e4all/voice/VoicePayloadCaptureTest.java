/*
 * Pairing captured bytes with decoded payloads and claiming each payload once: bytes captured for
 * a payload of a foreign type are handed out once, a packet of another channel is not ours, our
 * own payload is claimed once, and of two threads claiming one payload exactly one wins.
 */
package link.e4all.voice;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class VoicePayloadCaptureTest {
    static final ResourceLocation VOICE = (ResourceLocation) VoiceControlPayload.channel();

    @Test
    void capturedBytesAreTakenOnce() {
        byte[] wire = {9, 8, 7, 6};
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(wire));
        VoicePayloadCapture.beginCapture(VOICE, buf);
        assertEquals(4, buf.readableBytes());
        // The game skips an unregistered channel's bytes, so only the capture still has them.
        DiscardedPayload payload = new DiscardedPayload(VOICE, new byte[0]);
        VoicePayloadCapture.finishCapture(payload);
        Object packet = new ServerboundCustomPayloadPacket(payload);
        assertArrayEquals(wire, VoicePayloadCapture.consumePacketData(packet));
        assertSame(VoiceControlPayload.ALREADY_HANDLED, VoicePayloadCapture.consumePacketData(packet));

        ResourceLocation other = ResourceLocation.fromNamespaceAndPath("other", "chan");
        assertNull(VoicePayloadCapture.consumePacketData(new ClientboundCustomPayloadPacket(new DiscardedPayload(other, wire))));
    }

    @Test
    void ownPayloadIsClaimedOnce() {
        Object payload = VoiceControlPayload.createPayload(new byte[]{1, 2});
        Object packet = new ServerboundCustomPayloadPacket((CustomPacketPayload) payload);
        assertArrayEquals(new byte[]{1, 2}, VoicePayloadCapture.consumePacketData(packet));
        assertSame(VoiceControlPayload.ALREADY_HANDLED, VoicePayloadCapture.consumePacketData(packet));
        assertFalse(VoicePayloadCapture.tryMarkPayloadHandled(payload));
    }

    @Test
    void oneOfTwoThreadsClaims() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            for (int round = 0; round < 200; round++) {
                Object payload = new DiscardedPayload(VOICE, new byte[0]);
                CountDownLatch go = new CountDownLatch(1);
                Future<Boolean> a = pool.submit(() -> { go.await(); return VoicePayloadCapture.tryMarkPayloadHandled(payload); });
                Future<Boolean> b = pool.submit(() -> { go.await(); return VoicePayloadCapture.tryMarkPayloadHandled(payload); });
                go.countDown();
                assertTrue(a.get() ^ b.get());
            }
        } finally {
            pool.shutdownNow();
        }
    }
}
