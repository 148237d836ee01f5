/*
 * One relay session: makes the world on this machine reachable through the relay. It connects to
 * the relay named in Config over QUIC on the server's event loop group, learns from the relay the
 * address guests use and shows it in chat, and hands every stream the relay opens to the server's
 * own child handler, so each guest joins the server's pipeline as if it had connected over TCP (the
 * handler is added to many streams, so it must be sharable, as a ChannelInitializer is). The state
 * goes STARTING, then STARTED once the address is known, and ends STOPPED when the session is
 * stopped, when the relay goes away, or when it cannot be reached within the connect timeout. A
 * stopped session is never started again; SessionManager makes a new one.
 *
 * Relay protocol, the smallest that does this:
 * - QUIC with ALPN "e4all-relay"; the relay's certificate is checked by the JVM's default trust.
 * - The session opens one bidirectional control stream and writes the line "host\n" (a QUIC stream
 *   reaches the peer only once it carries data). The relay answers with one line
 *   "<domain> <port>\n", the address guests connect to. After that the session writes an empty line
 *   every few seconds so the connection never goes idle; the relay ignores those.
 * - For each guest TCP connection the relay opens a new bidirectional stream to the session and
 *   pipes bytes both ways. Closing either side closes the other.
 * - Closing the control stream or the connection ends the session.
 */
package link.e4all;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.quic.QuicChannel;
import io.netty.handler.codec.quic.QuicClientCodecBuilder;
import io.netty.handler.codec.quic.QuicSslContext;
import io.netty.handler.codec.quic.QuicSslContextBuilder;
import io.netty.handler.codec.quic.QuicStreamChannel;
import io.netty.handler.codec.quic.QuicStreamType;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import net.minecraft.server.MinecraftServer;

public final class QuiclimeSession {
   public enum State {
      STARTING,
      STARTED,
      STOPPED
   }

   static final String ALPN = "e4all-relay";
   private static final int CONNECT_TIMEOUT_MS = 5000;
   // A relay that vanishes without closing is noticed after this long without packets.
   private static final long IDLE_TIMEOUT_MS = 10000;
   private static final long KEEPALIVE_MS = 3000;
   private static final long STOP_WAIT_MS = 5000;

   public final ChannelHandler handler;
   public final EventLoopGroup group;
   public volatile State state = State.STARTING;
   private final MinecraftServer server;
   private final int localPort;
   // Counted down once the UDP socket has closed, or when it could not be opened.
   private final CountDownLatch closed = new CountDownLatch(1);
   // Guarded by this: the UDP socket and the connection, null until they exist.
   private Channel datagram;
   private QuicChannel connection;

   public QuiclimeSession(ChannelHandler handler, EventLoopGroup group, MinecraftServer server, int localPort) {
      this.handler = handler;
      this.group = group;
      this.server = server;
      this.localPort = localPort;
   }

   public boolean ownsServer(MinecraftServer other) {
      return this.server == other;
   }

   public MinecraftServer ownerServer() {
      return this.server;
   }

   public int localPort() {
      return this.localPort;
   }

   public void startAsync() {
      String host = Config.INSTANCE.relayHost.value();
      int port = Config.INSTANCE.relayPort.value();
      E4allClient.LOGGER.info("e4all: connecting to the relay at {}:{} for the world on port {}", host, port, this.localPort);
      ChannelHandler codec;
      try {
         QuicSslContext tls = QuicSslContextBuilder.forClient().applicationProtocols(ALPN).build();
         codec = new QuicClientCodecBuilder()
            .sslContext(tls)
            // Without the relay's name on the engine the JDK's trust manager rejects every
            // certificate, since it cannot check the certificate's host name.
            .sslEngineProvider(quic -> tls.newEngine(quic.alloc(), host, port))
            .maxIdleTimeout(IDLE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .initialMaxData(16L << 20)
            .initialMaxStreamDataBidirectionalLocal(1L << 20)
            .initialMaxStreamDataBidirectionalRemote(1L << 20)
            .initialMaxStreamsBidirectional(1024)
            .build();
      } catch (Throwable t) {
         // The QUIC natives do not load on every platform.
         E4allClient.LOGGER.error("e4all: QUIC is not available here, the world cannot be hosted", t);
         this.ended();
         return;
      }
      InetSocketAddress relay = new InetSocketAddress(host, port);
      new Bootstrap().group(this.group).channel(NioDatagramChannel.class).handler(codec).bind(0)
         .addListener((ChannelFutureListener)bound -> this.bound(bound, relay));
   }

   private void bound(ChannelFuture bound, InetSocketAddress relay) {
      if (!bound.isSuccess()) {
         E4allClient.LOGGER.warn("e4all: could not open a UDP socket for the relay", bound.cause());
         this.ended();
         return;
      }
      Channel d = bound.channel();
      d.closeFuture().addListener(done -> this.ended());
      synchronized (this) {
         this.datagram = d;
         // stop() came first and had no socket to close.
         if (this.state == State.STOPPED) {
            d.close();
            return;
         }
      }
      QuicChannel.newBootstrap(d)
         .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MS)
         // QUIC streams stay half open by default; the server's pipeline expects a guest's leaving
         // to close its channel, as TCP does.
         .streamOption(ChannelOption.ALLOW_HALF_CLOSURE, false)
         .streamHandler(this.handler)
         .remoteAddress(relay)
         .connect()
         .addListener((GenericFutureListener<Future<QuicChannel>>)connected -> this.connected(connected, d, relay));
   }

   private void connected(Future<QuicChannel> connected, Channel d, InetSocketAddress relay) {
      if (!connected.isSuccess()) {
         E4allClient.LOGGER.warn("e4all: could not reach the relay at {}", relay, connected.cause());
         d.close();
         return;
      }
      QuicChannel quic = connected.getNow();
      synchronized (this) {
         this.connection = quic;
      }
      // The relay closing the connection, or going silent past the idle timeout, ends the session.
      quic.closeFuture().addListener(done -> d.close());
      quic.newStreamBootstrap()
         .type(QuicStreamType.BIDIRECTIONAL)
         .option(ChannelOption.ALLOW_HALF_CLOSURE, false)
         .handler(this.control(quic))
         .create()
         .addListener((GenericFutureListener<Future<QuicStreamChannel>>)opened -> {
            if (!opened.isSuccess()) {
               E4allClient.LOGGER.warn("e4all: could not open the relay's control stream", opened.cause());
               quic.close();
               return;
            }
            QuicStreamChannel control = opened.getNow();
            control.writeAndFlush(ascii("host\n"));
            ScheduledFuture<?> keepAlive = control.eventLoop()
               .scheduleAtFixedRate(() -> control.writeAndFlush(ascii("\n")), KEEPALIVE_MS, KEEPALIVE_MS, TimeUnit.MILLISECONDS);
            control.closeFuture().addListener(done -> keepAlive.cancel(false));
         });
   }

   /** Reads the address line from the control stream; the stream closing ends the connection. */
   private ChannelHandler control(QuicChannel quic) {
      return new ChannelInitializer<QuicStreamChannel>() {
         @Override
         protected void initChannel(QuicStreamChannel stream) {
            stream.pipeline().addLast(new LineBasedFrameDecoder(256), new SimpleChannelInboundHandler<ByteBuf>() {
               @Override
               protected void channelRead0(ChannelHandlerContext ctx, ByteBuf line) {
                  QuiclimeSession.this.addressReceived(line.toString(StandardCharsets.US_ASCII), quic);
               }

               @Override
               public void channelInactive(ChannelHandlerContext ctx) {
                  quic.close();
               }

               @Override
               public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                  E4allClient.LOGGER.warn("e4all: the relay's control stream failed", cause);
                  ctx.close();
               }
            });
         }
      };
   }

   private void addressReceived(String line, QuicChannel quic) {
      // Only the first line carries the address.
      if (this.state != State.STARTING) {
         return;
      }
      String[] parts = line.trim().split(" ");
      int port;
      try {
         port = parts.length == 2 ? Integer.parseInt(parts[1]) : -1;
      } catch (NumberFormatException e) {
         port = -1;
      }
      if (port <= 0 || port > 65535 || parts[0].isEmpty()) {
         E4allClient.LOGGER.warn("e4all: the relay sent an address that does not parse: \"{}\"", line);
         quic.close();
         return;
      }
      synchronized (this) {
         if (this.state != State.STARTING) {
            return;
         }
         this.state = State.STARTED;
      }
      boolean hide = Config.INSTANCE.hideDomain.value();
      E4allClient.LOGGER.info("e4all: the world is reachable at {} port {}", hide ? "(hidden)" : parts[0], port);
      Mirror.addMessage(HostedWorldChatBox.create(parts[0], port, !this.server.usesAuthentication(), hide));
   }

   public void stop() {
      Channel d;
      QuicChannel quic;
      synchronized (this) {
         if (this.state == State.STOPPED) {
            return;
         }
         this.state = State.STOPPED;
         d = this.datagram;
         quic = this.connection;
      }
      E4allClient.LOGGER.info("e4all: stopping the relay session");
      if (quic != null) {
         // Closing the connection first tells the relay at once; the socket closes after it.
         quic.close().addListener(done -> d.close());
      } else if (d != null) {
         d.close();
      }
   }

   /** Stops and waits, for a bounded time, until the session's socket has closed. */
   public void stopSync() {
      this.stop();
      try {
         if (!this.closed.await(STOP_WAIT_MS, TimeUnit.MILLISECONDS)) {
            E4allClient.LOGGER.warn("e4all: the relay session did not close within {} ms", STOP_WAIT_MS);
         }
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }

   private void ended() {
      boolean wasLive;
      synchronized (this) {
         wasLive = this.state != State.STOPPED;
         this.state = State.STOPPED;
      }
      if (wasLive) {
         E4allClient.LOGGER.info("e4all: the relay session ended");
      }
      this.closed.countDown();
   }

   private static ByteBuf ascii(String text) {
      return Unpooled.copiedBuffer(text, StandardCharsets.US_ASCII);
   }
}
