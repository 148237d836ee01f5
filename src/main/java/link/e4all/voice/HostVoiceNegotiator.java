/*
 * The hosting side of voice negotiation: keeps, per guest, the control payloads that guest sent
 * while this world is hosted, in arrival order. stop() runs when hosting ends and forgets them all,
 * so a later session starts with no guests.
 */
package link.e4all.voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import link.e4all.E4allClient;

import net.minecraft.server.level.ServerPlayer;

public final class HostVoiceNegotiator {
    public static final HostVoiceNegotiator INSTANCE = new HostVoiceNegotiator();

    /** Keyed by scoreboard name, so a guest who rejoins as a new player object stays one guest. */
    private final Map<String, List<byte[]>> byGuest = new ConcurrentHashMap<>();

    private HostVoiceNegotiator() {}

    void receive(ServerPlayer guest, byte[] data) {
        // A copy-on-write list lets readers copy it while payloads of the same guest arrive.
        byGuest.computeIfAbsent(guest.getScoreboardName(), name -> new CopyOnWriteArrayList<>()).add(data);
    }

    /** What a guest sent since hosting began, oldest first; empty for an unknown guest. */
    public List<byte[]> receivedFrom(ServerPlayer guest) {
        List<byte[]> sent = byGuest.get(guest.getScoreboardName());
        return sent == null ? List.of() : new ArrayList<>(sent);
    }

    public void stop() {
        if (!byGuest.isEmpty()) {
            E4allClient.LOGGER.info("e4all voice: hosting ended, forgetting {} voice guest(s)", byGuest.size());
        }
        byGuest.clear();
    }
}
