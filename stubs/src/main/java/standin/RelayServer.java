/*
 * Stand-in for the relay service that makes a hosted world reachable from outside (the real service
 * is not served here). A QUIC server for the mod's relay session plus a TCP port for guests: it
 * gives the newest session the address "<public host> <guest port>" and pipes each guest TCP
 * connection through a new stream of that session. Its certificate is the stand-in key from
 * StandInTls, so sessions trust it through the trust store StandInTls writes.
 *
 * Relay protocol (the same text as in link.e4all.QuiclimeSession):
 * - QUIC with ALPN "e4all-relay"; the relay's certificate is checked by the JVM's default trust.
 * - The session opens one bidirectional control stream and writes the line "host\n" (a QUIC stream
 *   reaches the peer only once it carries data). The relay answers with one line
 *   "<domain> <port>\n", the address guests connect to. After that the session writes an empty line
 *   every few seconds so the connection never goes idle; the relay ignores those.
 * - For each guest TCP connection the relay opens a new bidirectional stream to the session and
 *   pipes bytes both ways. Closing either side closes the other.
 * - Closing the control stream or the connection ends the session.
 *
 * Run: RelayServer quicPort guestPort tlsDir [publicHost]  (publicHost defaults to localhost)
 */
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.quic.InsecureQuicTokenHandler;
import io.netty.handler.codec.quic.QuicChannel;
import io.netty.handler.codec.quic.QuicServerCodecBuilder;
import io.netty.handler.codec.quic.QuicSslContextBuilder;
import io.netty.handler.codec.quic.QuicStreamChannel;
import io.netty.handler.codec.quic.QuicStreamType;
import io.netty.util.concurrent.GlobalEventExecutor;

public final class RelayServer implements AutoCloseable {
   static final String ALPN = "e4all-relay";

   private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
   private final ChannelGroup sessions = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
   // The session that new guests are piped to.
   private final AtomicReference<QuicChannel> newest = new AtomicReference<>();
   private final String publicHost;
   private Channel quic;
   private Channel guests;

   private RelayServer(String publicHost) {
      this.publicHost = publicHost;
   }

   /** Binds both ports (0 picks free ones) on all interfaces and starts serving. */
   public static RelayServer start(int quicPort, int guestPort, Path tlsDir, String publicHost) throws Exception {
      RelayServer relay = new RelayServer(publicHost);
      try {
         relay.bind(quicPort, guestPort, tlsDir);
      } catch (Exception e) {
         relay.close();
         throw e;
      }
      return relay;
   }

   private void bind(int quicPort, int guestPort, Path tlsDir) throws Exception {
      ChannelInitializer<QuicStreamChannel> control = new ChannelInitializer<>() {
         @Override
         protected void initChannel(QuicStreamChannel stream) {
            stream.pipeline().addLast(new LineBasedFrameDecoder(256), new SimpleChannelInboundHandler<ByteBuf>() {
               private boolean answered;

               @Override
               protected void channelRead0(ChannelHandlerContext ctx, ByteBuf line) {
                  if (this.answered) {
                     return;
                  }
                  QuicChannel session = stream.parent();
                  if (!line.toString(StandardCharsets.US_ASCII).equals("host")) {
                     session.close();
                     return;
                  }
                  this.answered = true;
                  RelayServer.this.sessions.add(session);
                  RelayServer.this.newest.set(session);
                  session.closeFuture().addListener(done -> RelayServer.this.newest.compareAndSet(session, null));
                  String address = RelayServer.this.publicHost + " " + RelayServer.this.guestPort();
                  System.out.println("relay: session " + session.remoteSocketAddress() + " is reachable at " + address);
                  ctx.writeAndFlush(Unpooled.copiedBuffer(address + "\n", StandardCharsets.US_ASCII));
               }

               @Override
               public void channelInactive(ChannelHandlerContext ctx) {
                  stream.parent().close();
               }
            });
         }
      };
      ChannelInitializer<SocketChannel> guest = new ChannelInitializer<>() {
         @Override
         protected void initChannel(SocketChannel tcp) {
            QuicChannel session = RelayServer.this.newest.get();
            if (session == null) {
               tcp.close();
               return;
            }
            // Not half open: the session closing its end closes the guest's connection.
            session.newStreamBootstrap().type(QuicStreamType.BIDIRECTIONAL).option(ChannelOption.ALLOW_HALF_CLOSURE, false)
               .handler(new Pipe(tcp)).create().addListener(opened -> {
                  if (!opened.isSuccess()) {
                     tcp.close();
                     return;
                  }
                  tcp.pipeline().addLast(new Pipe((QuicStreamChannel)opened.getNow()));
                  // The guest's bytes are read only once the stream can take them.
                  tcp.config().setAutoRead(true);
               });
         }
      };
      this.quic = new Bootstrap().group(this.group).channel(NioDatagramChannel.class)
         .handler(new QuicServerCodecBuilder()
            .sslContext(QuicSslContextBuilder.forServer(StandInTls.keyManagers(tlsDir), StandInTls.PASSWORD).applicationProtocols(ALPN).build())
            .tokenHandler(InsecureQuicTokenHandler.INSTANCE)
            .maxIdleTimeout(10, TimeUnit.SECONDS)
            .initialMaxData(16L << 20)
            .initialMaxStreamDataBidirectionalLocal(1L << 20)
            .initialMaxStreamDataBidirectionalRemote(1L << 20)
            .initialMaxStreamsBidirectional(16)
            .streamOption(ChannelOption.ALLOW_HALF_CLOSURE, false)
            .streamHandler(control)
            .build())
         .bind(quicPort).sync().channel();
      this.guests = new ServerBootstrap().group(this.group).channel(NioServerSocketChannel.class)
         .childOption(ChannelOption.AUTO_READ, false)
         .childHandler(guest)
         .bind(guestPort).sync().channel();
   }

   public int quicPort() {
      return ((InetSocketAddress)this.quic.localAddress()).getPort();
   }

   public int guestPort() {
      return ((InetSocketAddress)this.guests.localAddress()).getPort();
   }

   /** Closes every session (so they learn it at once), then both ports. */
   @Override
   public void close() {
      this.sessions.close().awaitUninterruptibly(2, TimeUnit.SECONDS);
      this.group.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
   }

   /** Writes what one side reads to the other side, and closes the other side when this one closes. */
   private static final class Pipe extends ChannelInboundHandlerAdapter {
      private final Channel other;

      Pipe(Channel other) {
         this.other = other;
      }

      @Override
      public void channelRead(ChannelHandlerContext ctx, Object msg) {
         this.other.writeAndFlush(msg);
      }

      @Override
      public void channelInactive(ChannelHandlerContext ctx) {
         this.other.close();
      }

      @Override
      public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
         ctx.close();
      }
   }

   public static void main(String[] args) throws Exception {
      RelayServer relay = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Paths.get(args[2]), args.length > 3 ? args[3] : "localhost");
      Runtime.getRuntime().addShutdownHook(new Thread(relay::close));
      System.out.println("relay: QUIC on udp/" + relay.quicPort() + ", guests on tcp/" + relay.guestPort());
      relay.quic.closeFuture().sync();
   }
}
