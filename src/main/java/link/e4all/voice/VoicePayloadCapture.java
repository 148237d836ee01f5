/*
 * Links decoded voice payload objects to the raw bytes read from the wire, and makes sure each
 * payload or packet is processed only once across handlers. On the decode thread, beginCapture
 * stages a copy of the packet's remaining bytes in a thread-local slot and finishCapture attaches
 * them to the payload object produced right after; the two calls must run in that order on the
 * same thread. Later, consumePacketData takes those bytes back out with takeCaptured, falls back
 * to reflective extraction, and gates delivery through tryMarkPayloadHandled. The two static maps
 * are shared across threads and are pruned of collected payloads on every access.
 */
package link.e4all.voice;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

import link.e4all.RawPayload;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Pairs inbound voice payloads/packets with the byte arrays captured at
 * decode time, and answers "was this payload/packet already taken by another
 * handler?".
 *
 * <p>Both maps are keyed by an identity-hashing {@link WeakReference}
 * (see {@link IdentityWeakRef}): entries never hold the payload strongly,
 * never call the payload's own equals/hashCode, and the expungeStale sweep
 * reclaims entries whose payload has been collected.
 */
final class VoicePayloadCapture {
    /**
     * Bytes of our channel's packet staged by {@link #beginCapture} on the
     * decode thread, picked up by {@link #finishCapture(Object)}.
     */
    private static final ThreadLocal<byte[]> STAGED_BYTES = new ThreadLocal<>();
    /**
     * Payload-object → raw-byte-array side map, keyed by an identity-hashing
     * WeakReference.
     */
    private static final ReferenceQueue<Object> CAPTURED_QUEUE = new ReferenceQueue<>();
    /**
     * Entries are added only by finishCapture and leave either through takeCaptured or, once the
     * payload is collected, through expungeStale draining CAPTURED_QUEUE.
     */
    private static final ConcurrentHashMap<IdentityWeakRef, byte[]> CAPTURED_PAYLOADS = new ConcurrentHashMap<>();
    /**
     * Payload-object → "already handled" marker for payloads that are not
     * {@link RawPayload}. Same identity-weak discipline as {@link #CAPTURED_PAYLOADS}.
     */
    private static final ReferenceQueue<Object> HANDLED_QUEUE = new ReferenceQueue<>();
    /**
     * The putIfAbsent on this map is the claim itself; a successful claim is never removed, so a
     * payload stays marked until it is collected and its reference is expunged.
     */
    private static final ConcurrentHashMap<IdentityWeakRef, Boolean> HANDLED_PAYLOADS = new ConcurrentHashMap<>();

    private VoicePayloadCapture() {}

    /**
     * An identity-hashing {@link WeakReference}: hashCode is the wrapped
     * object's System identity hash and equality is reference identity of the
     * referents. A cleared reference is only equal to itself.
     */
    private static final class IdentityWeakRef extends WeakReference<Object> {
        /**
         * Cached at construction because get() returns null after clearing, yet a cleared key must
         * still hash to the same bucket so that remove can find it.
         */
        private final int hash;
        /** Lookup ref: carries no queue, never handed to expungeStale(). */
        IdentityWeakRef(Object referent) {
            super(referent);
            this.hash = System.identityHashCode(referent);
        }
        /** Insert ref: enqueued by its queue once the referent is cleared. */
        IdentityWeakRef(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            this.hash = System.identityHashCode(referent);
        }
        @Override
        public int hashCode() {
            return this.hash;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj instanceof IdentityWeakRef other) {
                Object a = this.get();
                // Requiring a non-null referent means a cleared ref never equals a fresh lookup
                // ref, so a collected entry can only be matched by the exact enqueued instance
                // through the this == obj check.
                return a != null && a == other.get();
            }
            return false;
        }
    }

    /** Reclaims map entries whose payload was GC'd since the last sweep. */
    private static void expungeStale(ReferenceQueue<Object> queue,
                                     ConcurrentHashMap<IdentityWeakRef, ?> map) {
        Object ref;
        while ((ref = queue.poll()) != null) {
            // The polled object is the very insert ref stored as the key, so it matches itself by
            // reference even though its referent is gone.
            map.remove(ref);
        }
    }

    /**
     * Called at the top of the decode path: if this packet is ours, stash the
     * remaining bytes (read from a slice, so the original buffer's reader
     * index is untouched) for {@link #finishCapture(Object)} to attach.
     *
     * <p>Unconditionally clears the per-thread staged slot first so a skipped
     * {@code finishCapture} never leaves a stale slot behind.
     */
    static void beginCapture(Object id, FriendlyByteBuf buf) {
        STAGED_BYTES.remove();
        if (buf == null || !VoiceControlPayload.isOwnChannel(id)) return;
        // slice() shares content but has its own reader index, so reading everything here leaves
        // the decoder's position alone; a buffer with 12 readable bytes yields a 12-byte array and
        // still has 12 readable bytes afterward.
        STAGED_BYTES.set(VoiceControlPayload.readRemaining(new FriendlyByteBuf(buf.slice())));
    }

    /**
     * Called right after the decoded payload is produced: pair it with the
     * bytes stashed by {@link #beginCapture}.
     */
    static void finishCapture(Object payload) {
        byte[] data = STAGED_BYTES.get();
        // Unconditional: never leave a staged slot behind.
        STAGED_BYTES.remove();
        // RawPayload instances carry their own bytes and claim flag, so only other payload types
        // need the side map; a null payload leaves nothing to pair with.
        if (data == null || payload == null || payload instanceof RawPayload) {
            return;
        }
        expungeStale(CAPTURED_QUEUE, CAPTURED_PAYLOADS);
        CAPTURED_PAYLOADS.put(new IdentityWeakRef(payload, CAPTURED_QUEUE), data);
    }

    /** Removes and returns the captured bytes for {@code payload}, if any. */
    static byte[] takeCaptured(Object payload) {
        if (payload == null) return null;
        expungeStale(CAPTURED_QUEUE, CAPTURED_PAYLOADS);
        // A fresh queue-less lookup ref is enough because equals compares referents by identity,
        // and remove makes the captured bytes single-use.
        return CAPTURED_PAYLOADS.remove(new IdentityWeakRef(payload));
    }

    /**
     * Atomically claims a payload: the first caller gets {@code true} and may
     * process the bytes, everyone after it gets {@code false}.
     * {@link RawPayload} payloads carry their own claim flag; all other payload
     * types are tracked in an identity-keyed weak map.
     */
    static boolean tryMarkPayloadHandled(Object payload) {
        if (payload == null) return false;
        if (payload instanceof RawPayload raw) {
            return raw.tryMarkHandled();
        }
        expungeStale(HANDLED_QUEUE, HANDLED_PAYLOADS);
        // putIfAbsent returns null only for the first caller, so of two threads racing on the same
        // payload exactly one gets true.
        return HANDLED_PAYLOADS.putIfAbsent(new IdentityWeakRef(payload, HANDLED_QUEUE), Boolean.TRUE) == null;
    }

    /**
     * Finds our payload in a packet and returns its bytes, using the captured
     * bytes first and reflective extraction otherwise. Returns null when the
     * packet isn't ours, and {@link VoiceControlPayload#ALREADY_HANDLED} when it
     * was already claimed or has no extractable bytes.
     */
    static byte[] consumePacketData(Object packet) {
        if (packet == null) return null;
        Object payload = VoiceControlPayload.extractPayloadObject(packet);
        // Returning null lets callers tell foreign packets apart from ours-but-already-claimed
        // ones, which get ALREADY_HANDLED instead.
        if (!VoiceControlPayload.isOwnPacket(packet, payload)) return null;
        if (payload instanceof RawPayload raw) {
            return raw.tryMarkHandled() ? raw.data() : VoiceControlPayload.ALREADY_HANDLED;
        }
        if (payload != null) {
            byte[] captured = takeCaptured(payload);
            if (captured != null) {
                // The bytes are taken before the claim, so a losing caller still removes the
                // captured entry while only the winner gets them back.
                return tryMarkPayloadHandled(payload)
                        ? captured : VoiceControlPayload.ALREADY_HANDLED;
            }
            byte[] extracted = VoiceControlPayload.extractDataFromPayload(payload);
            if (extracted != null) {
                return tryMarkPayloadHandled(payload)
                        ? extracted : VoiceControlPayload.ALREADY_HANDLED;
            }
        }
        // Reached when the payload is null or neither source yields bytes; the packet is still
        // ours, so it is reported as handled rather than foreign.
        return VoiceControlPayload.ALREADY_HANDLED;
    }
}
