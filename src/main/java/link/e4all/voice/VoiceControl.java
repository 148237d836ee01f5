/*
 * The voice control channel's entry points. register sets the channel up on Fabric and on Forge
 * (each does nothing where its loader is absent). Sends try Fabric first and fall back to Forge
 * when Fabric could not deliver. What arrives is routed by side: a guest's payload on the hosting
 * server goes to HostVoiceNegotiator with the guest's player; what the host sent to this client is
 * kept as the most recent payloads.
 */
package link.e4all.voice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class VoiceControl {
    /** Enough for a negotiation's exchange; older payloads are dropped so a long session stays small. */
    private static final int KEPT_FROM_HOST = 32;
    private static final Deque<byte[]> FROM_HOST = new ArrayDeque<>();

    private VoiceControl() {}

    public static void register() {
        VoicePayloadFabric.registerFabric();
        VoicePayloadForge.registerForge();
    }

    /** Sends a control payload to the host; false when no loader could deliver it. */
    public static boolean sendToServer(byte[] data) {
        return VoicePayloadFabric.sendServerboundFabric(data) || VoicePayloadForge.sendServerboundForge(data);
    }

    /** Sends a control payload to one guest; false when no loader could deliver it. */
    public static boolean sendToPlayer(ServerPlayer player, byte[] data) {
        return VoicePayloadFabric.sendClientboundFabric(player, data) || VoicePayloadForge.sendClientboundForge(player, data);
    }

    /** A guest's control payload, received on the hosting server. */
    static void handleServerPayloadDirect(ServerPlayer player, byte[] data) {
        HostVoiceNegotiator.INSTANCE.receive(player, data);
    }

    /** A control payload the host sent to this client. */
    static void handleClientPayload(byte[] data) {
        synchronized (FROM_HOST) {
            if (FROM_HOST.size() == KEPT_FROM_HOST) FROM_HOST.removeFirst();
            FROM_HOST.addLast(data);
        }
    }

    /** The most recent payloads from the host, oldest first. */
    public static List<byte[]> receivedFromHost() {
        synchronized (FROM_HOST) {
            return new ArrayList<>(FROM_HOST);
        }
    }
}
