/*
 * Wires the voice channel into Fabric networking purely through reflection, naming Fabric API
 * classes only as strings. registerFabric builds encoder and decoder dynamic proxies, turns them
 * into a codec through a static factory on the payload interface, registers that codec for both
 * play directions and then installs global receivers that hand the bytes to VoiceControl after a
 * once-only claim through VoicePayloadCapture. The send methods look up Fabric's send overloads
 * once, cache them in volatile fields, and try the typed payload variant before the
 * identifier-plus-buffer variant. A missing class or method leads to logging and a false or early
 * return, not an exception to the caller.
 */
package link.e4all.voice;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.function.BiConsumer;

import link.e4all.E4allClient;
import link.e4all.RawPayload;
import link.e4all.ResourceLocReflector;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fabric payload registration, typed sending, receiver wiring and
 * player extraction. Shared machinery lives in {@link VoiceControlPayload}
 * and {@link VoicePayloadCapture}.
 */
final class VoicePayloadFabric {
    /**
     * Looked up by name through ResourceLocReflector, so no direct link to the Fabric API classes
     * exists in this code.
     */
    private static final String SERVER_PLAY_NETWORKING =
            "net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking";
    private static final String CLIENT_PLAY_NETWORKING =
            "net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking";

    // Resolved ServerPlayNetworking.send / ClientPlayNetworking.send variants:
    // (player, payload), (player, Identifier, FriendlyByteBuf), (payload),
    // (Identifier, FriendlyByteBuf). Resolved once, on first send.
    private static volatile boolean fabricSendResolved;
    /**
     * Written only inside the synchronized block of ensureSendMethodsResolved before the volatile
     * flag is set, so a thread that reads the flag as true also sees these values.
     */
    private static volatile Method cachedServerSendPayloadMethod;
    private static volatile Method cachedServerSendUntypedMethod;
    private static volatile Method cachedClientSendPayloadMethod;
    private static volatile Method cachedClientSendUntypedMethod;

    private VoicePayloadFabric() {}

    /**
     * Fabric "payload API" path: register both directions with our codec
     * proxies, then add the global receivers. A LinkageError is only
     * debug-logged so the packet-sniffing path still works if any of it is
     * unavailable.
     */
    static void registerFabric() {
            // The same loader resolves the codec interfaces and defines the proxies below, and
            // Proxy requires that loader to see every interface a proxy implements.
            ClassLoader cl = VoicePayloadFabric.class.getClassLoader();
            Class<?> registryCls = ResourceLocReflector.findClass(cl,
                    "net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry");
            if (registryCls == null) return; // no Fabric payload registry → nothing to register
            try {
                Class<?> payloadIf = VoiceControlPayload.getPayloadInterface();
                if (payloadIf == null) return;
                Class<?> typeCls = VoiceControlPayload.getTypeClass(payloadIf);
                if (typeCls == null) return;
                Class<?> encIf = ResourceLocReflector.findClass(cl,
                        "net.minecraft.network.codec.StreamMemberEncoder",
                        "net.minecraft.class_9142");
                Class<?> vfeIf = ResourceLocReflector.findClass(cl,
                        "net.minecraft.network.codec.ValueFirstEncoder",
                        "net.minecraft.class_9143");
                Class<?> decIf = ResourceLocReflector.findClass(cl,
                        "net.minecraft.network.codec.StreamDecoder",
                        "net.minecraft.class_9141");
                Class<?> codecIf = ResourceLocReflector.findClass(cl,
                        "net.minecraft.network.codec.StreamCodec",
                        "net.minecraft.class_9139");
                // vfeIf alone is optional; without it the encoder proxy implements only encIf.
                if (encIf == null || decIf == null || codecIf == null) {
                    E4allClient.LOGGER.debug("e4all: payload classes missing for fabric registration");
                    return;
                }
                Object type = VoiceControlPayload.getRegisteredType();
                if (type == null) {
                    E4allClient.LOGGER.warn("e4all: could not construct CustomPacketPayload.Type");
                    return;
                }

                // Implementing both interfaces lets one proxy fit a factory whose first parameter
                // is either kind; when they are the same class it is listed once, since Proxy
                // rejects a repeated interface.
                Class<?>[] encoderIfs = (vfeIf != null && vfeIf != encIf) ? new Class<?>[]{encIf, vfeIf} : new Class<?>[]{encIf};
                Object encoder = Proxy.newProxyInstance(cl, encoderIfs, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return null;
                    // Invoked as encoder.encode(value, buf) [StreamMemberEncoder] or
                    // encoder.encode(buf, value) [ValueFirstEncoder] — the RawPayload
                    // and the buf may land in either slot, so scan BOTH args by type
                    // and accept any FriendlyByteBuf subtype.
                    if (args == null || args.length != 2) return null;
                    byte[] data = null; FriendlyByteBuf buf = null;
                    for (Object arg : args) {
                        if (arg instanceof RawPayload raw) data = raw.data();
                        else if (arg instanceof FriendlyByteBuf b) buf = b;
                    }
                    // Only the raw bytes are written, with no length prefix and nothing for an
                    // empty array; the decoder recovers them by reading everything that remains in
                    // the buffer.
                    if (data != null && buf != null && data.length > 0) buf.writeBytes(data);
                    return null;
                });
                Object decoder = Proxy.newProxyInstance(cl, new Class<?>[]{decIf}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return null;
                    if (args == null || args.length != 1) return null;
                    // The whole remaining buffer becomes one payload, mirroring the encoder; any
                    // other argument type yields null.
                    if (args[0] instanceof FriendlyByteBuf buf) return VoiceControlPayload.createPayload(VoiceControlPayload.readRemaining(buf));
                    return null;
                });

                // If no factory matches, NoSuchMethodException is thrown and lands in the general
                // catch below, so nothing gets registered.
                Method codecMethod = findCodecFactory(payloadIf, encIf, vfeIf, decIf);
                codecMethod.setAccessible(true);
                // The factory is static, so the receiver is null; it takes the two proxies in
                // encoder, decoder order.
                Object codec = codecMethod.invoke(null, encoder, decoder);

                // Both directions share the same type and codec object; each tries the first
                // accessor name and then the second.
                registerDirection(registryCls, new String[]{"serverboundPlay", "playC2S"}, typeCls, codecIf, type, codec);
                registerDirection(registryCls, new String[]{"clientboundPlay", "playS2C"}, typeCls, codecIf, type, codec);

                // Receivers are added only after both directions have registered, because an
                // exception from registerDirection jumps straight to the catch blocks.
                registerFabricReceivers(cl, type, typeCls);
                E4allClient.LOGGER.info("e4all: voice payload channel registered");
            } catch (LinkageError le) {
                E4allClient.LOGGER.debug("e4all: payload registration unavailable, using packet sniffing", le);
            } catch (Throwable t) {
                E4allClient.LOGGER.warn("e4all: payload registration failed, guests may get kicked on join", t);
            }
    }

    /** Finds the static (encoder, decoder) → ... codec factory on the payload interface. */
    private static Method findCodecFactory(Class<?> payloadIf, Class<?> encIf, Class<?> vfeIf, Class<?> decIf) throws NoSuchMethodException {
            // getMethods includes the static methods declared on the interface itself, and
            // assignability is checked both ways so a factory declared with a supertype or subtype
            // of our interfaces still matches.
            for (Method m : payloadIf.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 2) continue;
                Class<?>[] p = m.getParameterTypes();
                boolean firstOk = p[0].isAssignableFrom(encIf) || encIf.isAssignableFrom(p[0])
                        || (vfeIf != null && (p[0].isAssignableFrom(vfeIf) || vfeIf.isAssignableFrom(p[0])));
                boolean secondOk = p[1].isAssignableFrom(decIf) || decIf.isAssignableFrom(p[1]);
                // The first match in getMethods order is taken, and that order is unspecified, so
                // with several matching factories which one is picked is not fixed.
                if (firstOk && secondOk) return m;
            }
            // Explicit named-factory fallback (mapped names first, intermediary last).
            for (String name : new String[]{"codec", "codecOf", "method_56484"}) {
                if (vfeIf != null) {
                    try { return payloadIf.getMethod(name, vfeIf, decIf); } catch (NoSuchMethodException ignored) { }
                }
                try { return payloadIf.getMethod(name, encIf, decIf); } catch (NoSuchMethodException ignored) { }
            }
            // Repeats the codec(encIf, decIf) lookup so that, when everything else fails, a
            // NoSuchMethodException reaches registerFabric.
            return payloadIf.getMethod("codec", encIf, decIf);
    }

    /**
     * Registers the global C2S (server-side) and S2C (client-side) receivers
     * bridging Fabric's {@code registerGlobalReceiver(type, handler)} to
     * {@code handleServerPayloadDirect} / {@code handleClientPayload}.
     */
    private static void registerFabricReceivers(ClassLoader cl, Object type, Class<?> typeCls) {
        // The bytes are delivered only when both a player and bytes were found; a missing player
        // logs the context class, while missing bytes with a known player drop the payload
        // silently.
        registerReceiver(cl, SERVER_PLAY_NETWORKING, type, typeCls, "ServerPlayNetworking", (payloadArg, contextArg) -> {
            byte[] data = (payloadArg instanceof RawPayload raw) ? raw.data()
                    : VoiceControlPayload.extractDataFromPayload(payloadArg);
            ServerPlayer player = extractPlayerFromContext(contextArg);
            if (player != null && data != null) {
                VoiceControl.handleServerPayloadDirect(player, data);
            } else if (player == null) {
                E4allClient.LOGGER.warn("e4all voice: could not extract ServerPlayer from Fabric context {}",
                        contextArg != null ? contextArg.getClass().getName() : "null");
            }
        });
        // The client side needs no context, and a payload with no extractable bytes is dropped
        // without logging.
        registerReceiver(cl, CLIENT_PLAY_NETWORKING, type, typeCls, "ClientPlayNetworking", (payloadArg, contextArg) -> {
            byte[] data = (payloadArg instanceof RawPayload raw) ? raw.data()
                    : VoiceControlPayload.extractDataFromPayload(payloadArg);
            if (data != null) VoiceControl.handleClientPayload(data);
        });
    }

    /**
     * Reflectively registers a global receiver on a Fabric networking facade
     * ({@code ServerPlayNetworking} / {@code ClientPlayNetworking}) via
     * {@code registerGlobalReceiver(type, handler)}. The handler is a dynamic
     * proxy on the handler interface taken from the method's second parameter
     * type. Fully fault-tolerant — any failure is debug-logged and swallowed.
     */
    private static void registerReceiver(ClassLoader cl, String networkingClassName, Object type, Class<?> typeCls,
                                         String label, BiConsumer<Object, Object> onReceive) {
        try {
            Class<?> netCls = ResourceLocReflector.findClass(cl, networkingClassName);
            if (netCls == null) return;
            for (Method m : netCls.getMethods()) {
                // Only the first overload whose first parameter accepts our type class is used;
                // the return after invoke stops after one registration.
                if (!"registerGlobalReceiver".equals(m.getName()) || m.getParameterCount() != 2) continue;
                Class<?>[] p = m.getParameterTypes();
                if (!p[0].isAssignableFrom(typeCls)) continue;
                // The handler interface comes from the method signature rather than from a name,
                // so whatever functional interface this overload expects gets proxied.
                Class<?> handlerIf = p[1];
                Object handler = Proxy.newProxyInstance(cl, new Class<?>[]{handlerIf}, (proxy, method, args) -> {
                    try {
                        if (!"receive".equals(method.getName()) && (args == null || args.length != 2)) return null;
                        Object payloadArg = args[0];
                        // Exactly one decode+state application per payload instance.
                        if (VoicePayloadCapture.tryMarkPayloadHandled(payloadArg)) {
                            onReceive.accept(payloadArg, args[1]);
                        }
                    } catch (Throwable t) {
                        E4allClient.LOGGER.error("e4all voice: error in {} receiver", label, t);
                    }
                    return null;
                });
                m.invoke(null, type, handler);
                E4allClient.LOGGER.info("e4all voice: registered {} receiver", label);
                return;
            }
        } catch (Throwable t) {
            // When no overload matches, the loop simply ends with nothing logged; only thrown
            // failures reach this debug message.
            E4allClient.LOGGER.debug("e4all voice: {} receiver registration skipped/failed", label, t);
        }
    }

    /**
     * Per-context-class cached accessor for the {@link ServerPlayer}, resolved
     * by candidate method name → any public zero-arg getter → first ServerPlayer
     * field. If nothing matches, the accessor returns null.
     */
    private static final ClassValue<VoiceControlPayload.Accessor<ServerPlayer>> PLAYER_FROM_CONTEXT =
            new ClassValue<VoiceControlPayload.Accessor<ServerPlayer>>() {
                @Override
                protected VoiceControlPayload.Accessor<ServerPlayer> computeValue(Class<?> cls) {
                    // Named candidates come first so a known getter beats any other zero-arg
                    // method that returns a ServerPlayer; getMethod throws for an absent name, and
                    // the catch moves on to the next one.
                    for (String mName : new String[]{"player", "getPlayer", "method_56447"}) {
                        try {
                            Method m = cls.getMethod(mName);
                            if (m.getParameterCount() == 0
                                    && ServerPlayer.class.isAssignableFrom(m.getReturnType())) {
                                m.setAccessible(true);
                                return target -> (ServerPlayer) m.invoke(target);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    // Only public methods are scanned, inherited ones included, and the first
                    // returning a ServerPlayer subtype in unspecified order is used.
                    for (Method m : cls.getMethods()) {
                        if (m.getParameterCount() == 0 && ServerPlayer.class.isAssignableFrom(m.getReturnType())) {
                            m.setAccessible(true);
                            return target -> (ServerPlayer) m.invoke(target);
                        }
                    }
                    // The class chain is walked because getDeclaredFields leaves out inherited
                    // fields; setAccessible makes private fields readable.
                    for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                        for (Field f : c.getDeclaredFields()) {
                            if (ServerPlayer.class.isAssignableFrom(f.getType())) {
                                f.setAccessible(true);
                                return target -> (ServerPlayer) f.get(target);
                            }
                        }
                    }
                    // The always-null accessor is cached as well, so a context class without a
                    // player is not scanned again on every packet.
                    return target -> null;
                }
            };

    static ServerPlayer extractPlayerFromContext(Object contextArg) {
        if (contextArg == null) return null;
        // A context that is already the player is returned as-is, skipping reflection.
        if (contextArg instanceof ServerPlayer sp) return sp;
        try {
            // Any exception from computing or invoking the per-class accessor ends in the catch
            // and yields null.
            return PLAYER_FROM_CONTEXT.get(contextArg.getClass()).read(contextArg);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Resolves the typed/untyped {@code ServerPlayNetworking.send} and
     * {@code ClientPlayNetworking.send} variants on the Fabric API classes.
     * Resolved once and cached for per-packet sending. A missing variant just
     * leaves its field null so send falls back to the untyped path or returns false.
     */
    private static void ensureSendMethodsResolved() {
            // Double-checked: the volatile flag lets later sends skip the lock, and the second
            // check stops a waiting thread from resolving again.
            if (fabricSendResolved) return;
            synchronized (VoicePayloadFabric.class) {
                if (fabricSendResolved) return;
                ClassLoader cl = VoicePayloadFabric.class.getClassLoader();
                // A null payload interface rules out both typed variants, so only the untyped
                // overloads can be cached.
                Class<?> payloadIf = VoiceControlPayload.getPayloadInterface();
                Class<?> snCls = ResourceLocReflector.findClass(cl, SERVER_PLAY_NETWORKING);
                if (snCls != null) {
                    for (Method m : snCls.getMethods()) {
                        if (!"send".equals(m.getName())) continue;
                        Class<?>[] p = m.getParameterTypes();
                        // Assignability runs from parameter to our types, so an overload declared
                        // with a supertype of ServerPlayer or of the payload interface is
                        // accepted; if several match, the last one seen is kept.
                        if (p.length == 2 && p[0].isAssignableFrom(ServerPlayer.class)
                                && payloadIf != null && p[1].isAssignableFrom(payloadIf)) {
                            cachedServerSendPayloadMethod = m;
                        } else if (p.length == 3 && p[0].isAssignableFrom(ServerPlayer.class)
                                && ResourceLocReflector.isAssignableFrom(p[1])
                                && p[2].isAssignableFrom(FriendlyByteBuf.class)) {
                            cachedServerSendUntypedMethod = m;
                        }
                    }
                }
                Class<?> cnCls = ResourceLocReflector.findClass(cl, CLIENT_PLAY_NETWORKING);
                if (cnCls != null) {
                    for (Method m : cnCls.getMethods()) {
                        if (!"send".equals(m.getName())) continue;
                        Class<?>[] p = m.getParameterTypes();
                        if (p.length == 1 && payloadIf != null && p[0].isAssignableFrom(payloadIf)) {
                            cachedClientSendPayloadMethod = m;
                        } else if (p.length == 2 && ResourceLocReflector.isAssignableFrom(p[0])
                                && p[1].isAssignableFrom(FriendlyByteBuf.class)) {
                            cachedClientSendUntypedMethod = m;
                        }
                    }
                }
                // Set even when classes or overloads were missing, so a failed lookup is never
                // retried on later sends.
                fabricSendResolved = true;
            }
    }

    /**
     * Sends {@code data} to a {@link ServerPlayer} via the Fabric channel:
     * typed {@code ServerPlayNetworking.send(player, createPayload(data))}
     * when available, else the identifier+buf untyped send. Returns false if no path
     * could deliver.
     */
    static boolean sendClientboundFabric(ServerPlayer player, byte[] data) {
            if (player == null || data == null) return false;
            ensureSendMethodsResolved();
            try {
                // Reading the volatile field once into a local keeps the null check and the invoke
                // on the same value.
                Method m = cachedServerSendPayloadMethod;
                if (m != null) {
                    Object payload = VoiceControlPayload.createPayload(data);
                    if (payload != null) {
                        m.invoke(null, player, payload);
                        return true;
                    }
                }
            } catch (Throwable t) {
                E4allClient.LOGGER.debug("e4all: ServerPlayNetworking.send failed", t);
            }
            // The untyped send runs whenever the typed variant is absent, createPayload returned
            // null, or the invoke threw.
            return sendClientboundUntyped(player, data);
    }

    /**
     * Sends {@code data} to the server via the Fabric channel: typed
     * {@code ClientPlayNetworking.send(createPayload(data))} when available, else
     * the identifier+buf untyped send. Returns false if no path could deliver.
     */
    static boolean sendServerboundFabric(byte[] data) {
            if (data == null) return false;
            ensureSendMethodsResolved();
            try {
                Method m = cachedClientSendPayloadMethod;
                if (m != null) {
                    Object payload = VoiceControlPayload.createPayload(data);
                    if (payload != null) {
                        m.invoke(null, payload);
                        return true;
                    }
                }
            } catch (Throwable t) {
                E4allClient.LOGGER.debug("e4all: ClientPlayNetworking.send failed", t);
            }
            // As on the server side, the untyped path also covers a typed send that was absent,
            // produced no payload, or failed.
            return sendServerboundUntyped(data);
    }

    /** Untyped Fabric send taking the channel identifier and a buffer directly. */
    private static boolean sendServerboundUntyped(byte[] data) {
            try {
                Method m = cachedClientSendUntypedMethod;
                if (m == null) return false;
                Object id = VoiceControlPayload.channel();
                // Without a channel identifier there is nothing to address the send to, which is
                // reported as false.
                if (id == null) return false;
                // wrappedBuffer wraps the array without copying, so later changes to data would
                // show through this buffer.
                m.invoke(null, id, new FriendlyByteBuf(Unpooled.wrappedBuffer(data)));
                return true;
            } catch (Throwable t) {
                E4allClient.LOGGER.debug("e4all: untyped ClientPlayNetworking.send failed", t);
                return false;
            }
    }

    /**
     * Same as sendServerboundUntyped, with the target player as the extra first argument.
     */
    private static boolean sendClientboundUntyped(ServerPlayer player, byte[] data) {
            try {
                Method m = cachedServerSendUntypedMethod;
                if (m == null) return false;
                Object id = VoiceControlPayload.channel();
                if (id == null) return false;
                m.invoke(null, player, id, new FriendlyByteBuf(Unpooled.wrappedBuffer(data)));
                return true;
            } catch (Throwable t) {
                E4allClient.LOGGER.debug("e4all: untyped ServerPlayNetworking.send failed", t);
                return false;
            }
    }

    /**
     * Registers one {@code CustomPacketPayload.Type} + codec pair on the given
     * payload registry direction. Tries each accessor name in order for the
     * registry, then finds a two-arg {@code register(Type, Codec)} method
     * on the registry instance and invokes it. Throws if any step can't be resolved.
     */
    private static void registerDirection(Class<?> registryCls, String[] accessors,
                                          Class<?> typeCls, Class<?> codecIf, Object type, Object codec) throws Exception {
            Object registry = null;
            for (String accessor : accessors) {
                // The first accessor that exists wins; an exception thrown by invoking it is not
                // caught here and propagates to registerFabric.
                try { registry = registryCls.getMethod(accessor).invoke(null); break; }
                catch (NoSuchMethodException ignored) { }
            }
            if (registry == null) throw new NoSuchMethodException("payload registry accessor not found");
            for (Method m : registry.getClass().getMethods()) {
                if (!m.getName().equals("register") || m.getParameterCount() != 2) continue;
                Class<?>[] p = m.getParameterTypes();
                // Both parameters must accept our type class and the codec interface, which
                // separates register(Type, Codec) from any other two-argument register overload.
                if (p[0].isAssignableFrom(typeCls) && p[1].isAssignableFrom(codecIf)) {
                    m.invoke(registry, type, codec);
                    return;
                }
            }
            throw new NoSuchMethodException("payload registry register method not found");
    }
}
