/*
 * Hosting a world through the stand-in relay: guests reach the server's own pipeline over real
 * QUIC sessions, and SessionManager keeps, replaces, stops, restarts and clears them per server.
 */
package link.e4all;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.handler.codec.LineBasedFrameDecoder;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.RelayServer;

/**
 * All tests share one relay and one event loop group, and write the config once;
 * SessionManagerRelayDownTest also calls the static helpers.
 */
class SessionManagerTest {
   static RelayServer relay;
   static EventLoopGroup group;

   @BeforeAll
   static void startRelay() throws Exception {
      relay = RelayServer.start(0, 0, Paths.get(System.getProperty("standin.dir")), "localhost");
      Files.createDirectories(Agnos.configDir());
      // Pointing relayPort at this relay's QUIC port makes every session in these tests connect
      // here.
      Files.writeString(Agnos.configDir().resolve("e4all.properties"), "relayPort=" + relay.quicPort() + "\n");
      group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
   }

   @AfterAll
   static void stopRelay() {
      // The group is shut down before the relay is closed.
      group.shutdownGracefully();
      relay.close();
   }

   /** A server's child handler: answers each line with the world's name. */
   static ChannelHandler answering(String world) {
      return new ChannelInitializer<Channel>() {
         @Override
         protected void initChannel(Channel ch) {
            // Input is split on newlines, and a line longer than 80 bytes is not passed on; for
            // example, "alice" is answered with "world got alice" and a newline.
            ch.pipeline().addLast(new LineBasedFrameDecoder(80), new SimpleChannelInboundHandler<ByteBuf>() {
               @Override
               protected void channelRead0(ChannelHandlerContext ctx, ByteBuf line) {
                  ctx.writeAndFlush(Unpooled.copiedBuffer(world + " got " + line.toString(StandardCharsets.UTF_8) + "\n", StandardCharsets.UTF_8));
               }
            });
         }
      };
   }

   static void await(BooleanSupplier done) throws InterruptedException {
      // The deadline is 15 s on nanoTime, checked every 20 ms; the assertion reads the condition
      // once more, so a condition that turns true at the deadline still passes.
      for (long end = System.nanoTime() + 15_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
         Thread.sleep(20);
      }
      assertTrue(done.getAsBoolean());
   }

   static QuiclimeSession started() throws InterruptedException {
      // The current session is captured before waiting, so a later replacement does not change
      // which session is awaited.
      QuiclimeSession s = SessionManager.current();
      await(() -> s.state == QuiclimeSession.State.STARTED);
      return s;
   }

   static String guest(String text) throws Exception {
      // A guest connects over plain TCP to the relay's guest port, sends one line and reads one
      // reply with a 5 s timeout; the reply arrives only if the relay forwarded the line to the
      // server's pipeline.
      try (Socket socket = new Socket("localhost", relay.guestPort())) {
         socket.setSoTimeout(5000);
         socket.getOutputStream().write((text + "\n").getBytes(StandardCharsets.UTF_8));
         return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
      }
   }

   @Test
   void hostsForGuestsKeepsTheSameWorldAndReplacesAnother() throws Exception {
      MinecraftServer world = new MinecraftServer("world", false);
      MinecraftServer other = new MinecraftServer("other", true);
      ChannelHandler handler = answering("world");
      assertTrue(SessionManager.startForServer(handler, group, world, 25565));
      QuiclimeSession first = started();
      assertEquals("world got alice", guest("alice"));
      assertEquals("world got bob", guest("bob"));
      // The first chat message has to show the relay host and the guest port.
      String shown = Minecraft.getInstance().gui.getChat().getMessages().get(0).getString();
      assertTrue(shown.contains("localhost") && shown.contains(String.valueOf(relay.guestPort())), shown);
      // Hosting and active ownership hold only for the server that started the session.
      assertTrue(SessionManager.isHosting(world));
      assertFalse(SessionManager.isHosting(other));
      assertTrue(SessionManager.ownsActiveSession(world));
      assertFalse(SessionManager.ownsActiveSession(other));

      // Starting again for the same server returns false and keeps the running session.
      assertFalse(SessionManager.startForServer(handler, group, world, 25565));
      assertSame(first, SessionManager.current());

      // A different server replaces the session: the first one is stopped, and the new one owns
      // the other server and answers its guests.
      assertTrue(SessionManager.startForServer(answering("other"), group, other, 25566));
      assertEquals(QuiclimeSession.State.STOPPED, first.state);
      assertTrue(started().ownsServer(other));
      assertEquals("other got carol", guest("carol"));
      // The session is stopped here so the next test does not inherit it.
      SessionManager.stopIfOwns(other, "stop", null);
   }

   @Test
   void stopsRestartsAndClearsOnlyForItsOwner() throws Exception {
      MinecraftServer world = new MinecraftServer("world", true);
      SessionManager.startForServer(answering("world"), group, world, 25565);
      QuiclimeSession first = started();

      // Stopping keeps the session as current; a second stop returns false because it is already
      // stopped.
      assertTrue(SessionManager.stopCurrent());
      assertSame(first, SessionManager.current());
      assertEquals(QuiclimeSession.State.STOPPED, first.state);
      assertFalse(SessionManager.stopCurrent());

      // Restart builds a new session for the same server, local port and handler, and guests reach
      // it again.
      assertTrue(SessionManager.restartCurrent());
      QuiclimeSession again = started();
      assertNotSame(first, again);
      assertTrue(again.ownsServer(world));
      assertEquals(25565, again.localPort());
      assertSame(first.handler, again.handler);
      assertEquals("world got dave", guest("dave"));

      // A server that does not own the session is ignored; the owner's call stops the session and
      // leaves no current session.
      SessionManager.stopIfOwns(new MinecraftServer("other", true), "stop", "keep");
      assertSame(again, SessionManager.current());
      assertEquals(QuiclimeSession.State.STARTED, again.state);
      SessionManager.stopIfOwns(world, "stop", "keep");
      assertNull(SessionManager.current());
      assertEquals(QuiclimeSession.State.STOPPED, again.state);
   }
}
