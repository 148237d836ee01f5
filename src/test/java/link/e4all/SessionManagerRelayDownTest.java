/*
 * A relay session whose relay goes away ends STOPPED, and a restart against a relay that is not
 * running ends STOPPED within a bounded time instead of hanging.
 */
package link.e4all;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import standin.RelayServer;

class SessionManagerRelayDownTest {
   @Test
   void endsStoppedWhenTheRelayGoesAwayOrIsNotRunning() throws Exception {
      // The relay is not in try-with-resources because the test closes it halfway through.
      RelayServer relay = RelayServer.start(0, 0, Paths.get(System.getProperty("standin.dir")), "localhost");
      Files.createDirectories(Agnos.configDir());
      Files.writeString(Agnos.configDir().resolve("e4all.properties"), "relayPort=" + relay.quicPort() + "\n");
      EventLoopGroup group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
      try {
         // This reuses SessionManagerTest's line-answering handler and its waits, which allow up
         // to 15 s.
         SessionManager.startForServer(SessionManagerTest.answering("world"), group, new MinecraftServer("world", true), 25565);
         QuiclimeSession first = SessionManagerTest.started();
         // The relay goes away under a started session, which must then reach STOPPED without any
         // call from the test.
         relay.close();
         SessionManagerTest.await(() -> first.state == QuiclimeSession.State.STOPPED);

         // Restart still returns true and builds a new session with no relay running; that session
         // must also reach STOPPED within the wait instead of hanging.
         assertTrue(SessionManager.restartCurrent());
         QuiclimeSession again = SessionManager.current();
         assertNotSame(first, again);
         SessionManagerTest.await(() -> again.state == QuiclimeSession.State.STOPPED);
      } finally {
         group.shutdownGracefully();
      }
   }
}
