/*
 * The voice control channel after the client start: a guest's control payloads reach the host's
 * negotiator once each, with the guest's player, over Fabric (typed and untyped) and Forge; the
 * host's payloads reach the client over the same three paths; Forge drops an empty payload and one
 * without a sender.
 */
package link.e4all.voice;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import link.e4all.E4allClient;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VoiceControlTest {
    /**
     * The one player set as the client's local player, so client sends carry it as sender and
     * receivedFrom is queried by it.
     */
    static final ServerPlayer GUEST = new ServerPlayer("guest");

    @BeforeAll
    static void start() {
        Minecraft.getInstance().player = GUEST;
        // The client entrypoint runs once for the class, so receivers are registered before any
        // test sends, and all tests share that registration.
        new E4allClient().onInitializeClient();
    }

    @BeforeEach
    void forgetGuests() {
        // Stopping clears what the negotiator recorded, so each test sees only its own payloads.
        HostVoiceNegotiator.INSTANCE.stop();
    }

    @Test
    void guestPayloadsReachTheHostOnce() throws Exception {
        List<byte[]> sent = new ArrayList<>();
        // Each length is sent once over Fabric and once over Forge with different seeds, so a
        // payload delivered twice, dropped or out of order breaks the list comparison.
        for (int len : new int[]{1, 7, 1500}) {
            byte[] viaFabric = bytes(len, 1);
            byte[] viaForge = bytes(len, 2);
            assertTrue(VoiceControl.sendToServer(viaFabric));
            assertTrue(VoicePayloadForge.sendServerboundForge(viaForge));
            sent.add(viaFabric);
            sent.add(viaForge);
        }
        byte[] untyped = bytes(3, 3);
        assertEquals(true, untyped("sendServerboundUntyped", byte[].class).invoke(null, untyped));
        sent.add(untyped);
        assertSameBytes(sent, HostVoiceNegotiator.INSTANCE.receivedFrom(GUEST));
        assertTrue(HostVoiceNegotiator.INSTANCE.receivedFrom(new ServerPlayer("other")).isEmpty());

        HostVoiceNegotiator.INSTANCE.stop();
        assertTrue(HostVoiceNegotiator.INSTANCE.receivedFrom(GUEST).isEmpty());
    }

    @Test
    void hostPayloadsReachTheClient() throws Exception {
        byte[] viaFabric = bytes(5, 4);
        byte[] viaForge = bytes(9, 5);
        byte[] untyped = bytes(2, 6);
        assertTrue(VoiceControl.sendToPlayer(GUEST, viaFabric));
        assertTrue(VoicePayloadForge.sendClientboundForge(GUEST, viaForge));
        assertEquals(true, untyped("sendClientboundUntyped", ServerPlayer.class, byte[].class).invoke(null, GUEST, untyped));
        assertSameBytes(List.of(viaFabric, viaForge, untyped), VoiceControl.receivedFromHost());
    }

    @Test
    void forgeDropsEmptyAndSenderlessPayloads() {
        // Both Forge sends here return true yet record nothing; only kept reaches the host, so
        // true from sendServerboundForge does not mean delivery.
        assertTrue(VoicePayloadForge.sendServerboundForge(new byte[0]));
        Minecraft.getInstance().player = null;
        try {
            assertTrue(VoicePayloadForge.sendServerboundForge(bytes(4, 7)));
        } finally {
            Minecraft.getInstance().player = GUEST;
        }
        byte[] kept = bytes(4, 8);
        assertTrue(VoicePayloadForge.sendServerboundForge(kept));
        assertSameBytes(List.of(kept), HostVoiceNegotiator.INSTANCE.receivedFrom(GUEST));
    }

    /** The untyped Fabric sends are taken only when the typed one fails, so they are reached directly. */
    static Method untyped(String name, Class<?>... params) throws Exception {
        Method m = VoicePayloadFabric.class.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
    }

    static byte[] bytes(int len, int seed) {
        byte[] b = new byte[len];
        // The cast wraps seed * 31 + i to a byte: seed 1 gives 31, 32, ..., 127, then -128; seed 2
        // starts at 62, so equal-length arrays of different seeds differ at every index.
        for (int i = 0; i < len; i++) b[i] = (byte) (seed * 31 + i);
        return b;
    }

    static void assertSameBytes(List<byte[]> expected, List<byte[]> actual) {
        assertEquals(expected.size(), actual.size());
        // The index in the message names the first payload that differs.
        for (int i = 0; i < expected.size(); i++) assertArrayEquals(expected.get(i), actual.get(i), "payload " + i);
    }
}
