/*
 * Registers a custom payload channel named e4all:voice with Forge networking entirely through
 * reflection, then relays raw byte payloads between that channel and VoiceControl. registerForge
 * must run first: it builds the channel, attaches a listener, and caches the channel, its send
 * method and the server and player targets in volatile static fields. The two send methods read
 * those fields and return false until registration has succeeded, so callers can tell the Forge
 * path is unavailable. Incoming events go through handleForgeEvent, which passes serverbound bytes
 * with their sender to one VoiceControl handler and clientbound bytes to another.
 */
package link.e4all.voice;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

import link.e4all.E4allClient;
import link.e4all.ResourceLocReflector;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Forge voice control channel on {@code e4all:voice}. Every Forge-specific class is looked up
 * reflectively, so this class can be loaded when Forge is absent; registration then does nothing.
 */
final class VoicePayloadForge {
    private VoicePayloadForge() {
    }

    /**
     * Written last in registerForge, so a thread that reads a non-null channel also sees the other
     * fields written before it; it doubles as the already-registered flag.
     */
    private static volatile Object forgeChannel;
    private static volatile Method forgeSendMethod;
    private static volatile Object forgeServerTarget;
    private static volatile Object forgePlayerDistributor;
    private static volatile Method forgePlayerWithMethod;

    /**
     * Synchronized and guarded by forgeChannel, so only one listener is attached once registration
     * succeeds; a skipped or failed attempt leaves forgeChannel null and a later call tries again.
     */
    static synchronized void registerForge() {
        if (forgeChannel != null) {
            return;
        }
        try {
            ClassLoader cl = VoicePayloadForge.class.getClassLoader();
            Class<?> builderCls = ResourceLocReflector.findClass(cl, "net.minecraftforge.network.ChannelBuilder");
            if (builderCls == null) {
                return; // Forge networking not present — nothing to do
            }
            Class<?> versionTestCls = ResourceLocReflector.findClass(cl,
                    "net.minecraftforge.network.Channel$VersionTest");
            Class<?> eventCls = ResourceLocReflector.findClass(cl,
                    "net.minecraftforge.event.network.CustomPayloadEvent");
            Class<?> distCls = ResourceLocReflector.findClass(cl, "net.minecraftforge.network.PacketDistributor");
            Class<?> targetCls = ResourceLocReflector.findClass(cl,
                    "net.minecraftforge.network.PacketDistributor$PacketTarget");
            // Any missing class returns before a field is set, so both send methods keep returning
            // false.
            if (versionTestCls == null || eventCls == null || distCls == null || targetCls == null) {
                return;
            }

            Object builder = builderCls.getMethod("named", String.class).invoke(null, "e4all:voice");
            // Every interface call on this proxy answers true, so any remote version is accepted;
            // Object methods are also routed to the handler by Proxy, so they are answered by hand
            // instead of returning a Boolean of the wrong type.
            Object acceptAll = Proxy.newProxyInstance(cl, new Class<?>[]{versionTestCls}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "toString":
                            return "e4all:voice[acceptAll]";
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return args != null && args.length == 1 && proxy == args[0];
                        default:
                            return null;
                    }
                }
                return Boolean.TRUE;
            });
            // Each builder call returns the builder that the next call is invoked on, so the
            // reassignments keep the chain intact.
            builder = builderCls.getMethod("acceptedVersions", versionTestCls).invoke(builder, acceptAll);
            builder = builderCls.getMethod("optional").invoke(builder);
            builder = builderCls.getMethod("networkProtocolVersion", int.class).invoke(builder, 1);
            Object channel = builderCls.getMethod("eventNetworkChannel").invoke(builder);

            // Resolved once here and captured by the listener, so each event skips the lookup; the
            // context class is taken from getSource's return type rather than named.
            Method getSource = eventCls.getMethod("getSource");
            Method getPayload = eventCls.getMethod("getPayload");
            Class<?> ctxCls = getSource.getReturnType();
            Method setHandled = ctxCls.getMethod("setPacketHandled", boolean.class);
            Method isServerSide = ctxCls.getMethod("isServerSide");
            Method getSender = ctxCls.getMethod("getSender");

            Consumer<Object> listener = event -> handleForgeEvent(event, getSource, getPayload, setHandled, isServerSide, getSender);
            channel.getClass().getMethod("addListener", Consumer.class).invoke(channel, listener);

            // SERVER with no argument gives one reusable target, while PLAYER is kept as a
            // distributor because a per-player target is built at send time.
            Object serverDist = distCls.getField("SERVER").get(null);
            Object serverTarget = distCls.getMethod("noArg").invoke(serverDist);
            Object playerDist = distCls.getField("PLAYER").get(null);
            Method playerWith = distCls.getMethod("with", Object.class);
            Method sendMethod = channel.getClass().getMethod("send", Object.class, targetCls);

            // The channel is stored after every other field so that its non-null value means
            // registration is complete.
            forgeServerTarget = serverTarget;
            forgePlayerDistributor = playerDist;
            forgePlayerWithMethod = playerWith;
            forgeSendMethod = sendMethod;
            forgeChannel = channel;
            E4allClient.LOGGER.info("e4all voice: Forge voice control channel registered");
        } catch (Throwable t) {
            E4allClient.LOGGER.warn("e4all voice: Failed to register Forge voice control channel", t);
        }
    }

    private static void handleForgeEvent(Object event, Method getSource, Method getPayload, Method setHandled, Method isServerSide, Method getSender) {
        try {
            Object ctx = getSource.invoke(event);
            // Marked handled before any check, so empty or non-buffer payloads still count as
            // handled.
            setHandled.invoke(ctx, true);
            Object payloadObj = getPayload.invoke(event);
            if (!(payloadObj instanceof FriendlyByteBuf buf)) {
                E4allClient.LOGGER.warn("e4all voice: Forge control event had no payload");
                return;
            }
            // The first byte is logged as the type, masked to unsigned: a byte of -1 logs as ff, a
            // byte of 5 as 5.
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            if (data.length == 0) {
                E4allClient.LOGGER.warn("e4all voice: received an empty Forge control payload");
                return;
            }
            // Boolean.TRUE.equals treats a null result as client side.
            boolean serverSide = Boolean.TRUE.equals(isServerSide.invoke(ctx));
            E4allClient.LOGGER.info("e4all voice: Forge {} control payload received (type=0x{}, bytes={})",
                    serverSide ? "serverbound" : "clientbound", Integer.toHexString(data[0] & 0xFF), data.length);
            if (serverSide) {
                Object senderObj = getSender.invoke(ctx);
                // A sender that is null or not a ServerPlayer drops the payload with only a
                // warning.
                if (senderObj instanceof ServerPlayer sender) {
                    VoiceControl.handleServerPayloadDirect(sender, data);
                } else {
                    E4allClient.LOGGER.warn("e4all voice: Forge serverbound packet missing sender");
                }
            } else {
                VoiceControl.handleClientPayload(data);
            }
        } catch (Throwable t) {
            E4allClient.LOGGER.warn("e4all voice: Forge control payload handling failed", t);
        }
    }

    static boolean sendServerboundForge(byte[] data) {
        Object channel = forgeChannel;
        Method send = forgeSendMethod;
        Object target = forgeServerTarget;
        // Null data returns false instead of throwing; an empty array is still sent and logged as
        // empty.
        if (channel == null || send == null || target == null || data == null) {
            return false;
        }
        try {
            // wrappedBuffer wraps the array rather than copying it, so the buffer's readable
            // length equals data.length.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
            send.invoke(channel, buf, target);
            E4allClient.LOGGER.info("e4all voice: Forge sent serverbound control payload (type=0x{}, bytes={})",
                    data.length > 0 ? Integer.toHexString(data[0] & 0xFF) : "empty", data.length);
            return true;
        } catch (Throwable t) {
            E4allClient.LOGGER.warn("e4all voice: Forge serverbound control send failed", t);
            return false;
        }
    }

    static boolean sendClientboundForge(ServerPlayer player, byte[] data) {
        Object channel = forgeChannel;
        Method send = forgeSendMethod;
        Object playerDist = forgePlayerDistributor;
        Method playerWith = forgePlayerWithMethod;
        if (channel == null || send == null || playerDist == null || playerWith == null || player == null || data == null) {
            return false;
        }
        try {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
            // The PLAYER target is built per call, so each send reaches only the given player.
            Object target = playerWith.invoke(playerDist, player);
            send.invoke(channel, buf, target);
            E4allClient.LOGGER.info("e4all voice: Forge sent clientbound control payload to {} (type=0x{}, bytes={})",
                    player.getScoreboardName(), data.length > 0 ? Integer.toHexString(data[0] & 0xFF) : "empty", data.length);
            return true;
        } catch (Throwable t) {
            E4allClient.LOGGER.warn("e4all voice: Forge clientbound control send failed", t);
            return false;
        }
    }
}
