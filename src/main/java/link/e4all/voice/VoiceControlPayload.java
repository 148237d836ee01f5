/*
 * What the voice payload code shares: the channel id e4all:voice, the game's payload interface and
 * its Type, the registered Type of our channel, and payloads of our own that are both the game's
 * payload and a RawPayload. The game's classes are found by name (mapped, then intermediary) and
 * their members by shape rather than by name: the payload's type() is the getter returning a class
 * declared inside the payload interface, a Type's id is its getter returning the resource id, and
 * a packet's payload or a payload's bytes are the getters returning those. Each lookup runs once
 * (per class for the getters); a part of the game that is missing makes these answer null.
 */
package link.e4all.voice;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import link.e4all.E4allClient;
import link.e4all.RawPayload;
import link.e4all.ResourceLocReflector;

import net.minecraft.network.FriendlyByteBuf;

final class VoiceControlPayload {
    /**
     * Returned for a packet of ours whose bytes another handler already took; callers compare
     * against it by identity, so it is never a real payload's array.
     */
    static final byte[] ALREADY_HANDLED = new byte[0];

    private static final String NAMESPACE = "e4all";
    private static final String PATH = "voice";
    private static final String CHANNEL_NAME = NAMESPACE + ":" + PATH;

    /** Reads one value off a target object; reflective reads may throw. */
    interface Accessor<T> {
        T read(Object target) throws Exception;
    }

    private VoiceControlPayload() {}

    /** Resolved on first use, once; the holder's class initialization makes that thread-safe. */
    private static final class Game {
        static final Class<?> PAYLOAD_IF = ResourceLocReflector.findClass(VoiceControlPayload.class.getClassLoader(),
                "net.minecraft.network.protocol.common.custom.CustomPacketPayload", "net.minecraft.class_8710");
        static final Method TYPE_METHOD = PAYLOAD_IF == null ? null : typeMethod(PAYLOAD_IF);
        static final Method TYPE_ID_METHOD = TYPE_METHOD == null ? null
                : getterReturning(TYPE_METHOD.getReturnType(), ResourceLocReflector.resourceIdClass());
        static final Object CHANNEL = makeChannel();
        static final Object TYPE = makeType();
    }

    /** Packet class → getter of the payload it carries. */
    private static final ClassValue<Method> PAYLOAD_OF_PACKET = new ClassValue<Method>() {
        @Override
        protected Method computeValue(Class<?> cls) {
            return getterReturning(cls, Game.PAYLOAD_IF);
        }
    };
    /** Packet class → getter of its channel id, for packets that carry an id and no payload. */
    private static final ClassValue<Method> ID_OF_PACKET = new ClassValue<Method>() {
        @Override
        protected Method computeValue(Class<?> cls) {
            return getterReturning(cls, ResourceLocReflector.resourceIdClass());
        }
    };
    /** Payload class → getter of the bytes it holds. */
    private static final ClassValue<Method> BYTES_OF_PAYLOAD = new ClassValue<Method>() {
        @Override
        protected Method computeValue(Class<?> cls) {
            return getterReturning(cls, byte[].class);
        }
    };

    static Object channel() {
        return Game.CHANNEL;
    }

    static Class<?> getPayloadInterface() {
        return Game.PAYLOAD_IF;
    }

    /** The Type class of the payload interface: what its type() returns. */
    static Class<?> getTypeClass(Class<?> payloadIf) {
        Method m = typeMethod(payloadIf);
        return m == null ? null : m.getReturnType();
    }

    /** The Type naming our channel, the one registered with the loader and answered by our payloads. */
    static Object getRegisteredType() {
        return Game.TYPE;
    }

    /** Whether an id (a resource id, or anything printing as one) names our channel. */
    static boolean isOwnChannel(Object id) {
        return id != null && CHANNEL_NAME.equals(id.toString());
    }

    /**
     * Whether a packet is on our channel: by its payload's type when it has a payload, otherwise by
     * the channel id the packet itself carries.
     */
    static boolean isOwnPacket(Object packet, Object payload) {
        try {
            Object id;
            if (payload != null) {
                id = payloadId(payload);
            } else {
                Method idGetter = packet == null ? null : ID_OF_PACKET.get(packet.getClass());
                id = idGetter == null ? null : idGetter.invoke(packet);
            }
            return isOwnChannel(id);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Reads everything left in the buffer, advancing its reader index to the end. */
    static byte[] readRemaining(FriendlyByteBuf buf) {
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return data;
    }

    /** The payload a custom-payload packet carries, or null when it carries none. */
    static Object extractPayloadObject(Object packet) {
        if (packet == null) return null;
        try {
            Method getter = PAYLOAD_OF_PACKET.get(packet.getClass());
            return getter == null ? null : getter.invoke(packet);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The bytes a payload holds: a RawPayload's own, else what its byte-array getter returns. */
    static byte[] extractDataFromPayload(Object payload) {
        if (payload == null) return null;
        if (payload instanceof RawPayload raw) return raw.data();
        try {
            Method getter = BYTES_OF_PAYLOAD.get(payload.getClass());
            return getter == null ? null : (byte[]) getter.invoke(payload);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A payload of our channel holding data: the game's payload interface (type() answers the
     * registered Type) and a RawPayload whose tryMarkHandled succeeds for the first caller only.
     * Null when the game's payload classes are missing.
     */
    static Object createPayload(byte[] data) {
        Class<?> payloadIf = Game.PAYLOAD_IF;
        Object type = Game.TYPE;
        if (payloadIf == null || type == null || data == null) return null;
        Object channel = Game.CHANNEL;
        Method typeMethod = Game.TYPE_METHOD;
        AtomicBoolean handled = new AtomicBoolean();
        // The loader that sees RawPayload also sees the game's classes this one was linked with.
        return Proxy.newProxyInstance(VoiceControlPayload.class.getClassLoader(),
                new Class<?>[]{payloadIf, RawPayload.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals":
                                return proxy == args[0];
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            default:
                                return CHANNEL_NAME + " payload (" + data.length + " bytes)";
                        }
                    }
                    if (method.getDeclaringClass() == RawPayload.class) {
                        switch (method.getName()) {
                            case "data":
                                return data;
                            case "channel":
                                return channel;
                            default:
                                return handled.compareAndSet(false, true);
                        }
                    }
                    // Compared by name and shape: the game may hand over a Method of a
                    // subinterface declaring the same type().
                    if (method.getName().equals(typeMethod.getName()) && method.getParameterCount() == 0) return type;
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    private static Object payloadId(Object payload) throws Exception {
        if (payload instanceof RawPayload raw) return raw.channel();
        Method typeMethod = Game.TYPE_METHOD;
        Method idMethod = Game.TYPE_ID_METHOD;
        if (typeMethod == null || idMethod == null || !Game.PAYLOAD_IF.isInstance(payload)) return null;
        Object type = typeMethod.invoke(payload);
        return type == null ? null : idMethod.invoke(type);
    }

    /** The payload interface's type(): the instance getter returning a class declared inside it. */
    private static Method typeMethod(Class<?> payloadIf) {
        for (Method m : payloadIf.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0
                    && m.getReturnType().getDeclaringClass() == payloadIf) {
                return m;
            }
        }
        return null;
    }

    /** The first public instance getter of cls whose result is a wanted, or null. */
    private static Method getterReturning(Class<?> cls, Class<?> wanted) {
        if (wanted == null) return null;
        for (Method m : cls.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0
                    && wanted.isAssignableFrom(m.getReturnType())) {
                // A public method of a non-public class (a record nested privately, say) still
                // needs this to be invoked from here.
                m.trySetAccessible();
                return m;
            }
        }
        return null;
    }

    /**
     * The id e4all:voice: from the id class's static (namespace, path) factory, else from its
     * (namespace, path) constructor on versions that still have one public.
     */
    private static Object makeChannel() {
        Class<?> idCls = ResourceLocReflector.resourceIdClass();
        if (idCls == null) return null;
        try {
            for (Method m : idCls.getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (Modifier.isStatic(m.getModifiers()) && p.length == 2 && p[0] == String.class && p[1] == String.class
                        && idCls.isAssignableFrom(m.getReturnType())) {
                    Object id = m.invoke(null, NAMESPACE, PATH);
                    // Checked because a (String, String) factory is recognised by shape alone.
                    if (isOwnChannel(id)) return id;
                }
            }
            return idCls.getConstructor(String.class, String.class).newInstance(NAMESPACE, PATH);
        } catch (Throwable t) {
            E4allClient.LOGGER.warn("e4all voice: could not build the channel id {}", CHANNEL_NAME, t);
            return null;
        }
    }

    private static Object makeType() {
        Object id = Game.CHANNEL;
        if (Game.TYPE_METHOD == null || id == null) return null;
        try {
            for (Constructor<?> c : Game.TYPE_METHOD.getReturnType().getConstructors()) {
                if (c.getParameterCount() == 1 && ResourceLocReflector.isAssignableFrom(c.getParameterTypes()[0])) {
                    return c.newInstance(id);
                }
            }
        } catch (Throwable t) {
            E4allClient.LOGGER.warn("e4all voice: could not build the payload type of {}", CHANNEL_NAME, t);
        }
        return null;
    }
}
