/*
 * The mod's start as the game runs it: after onInitializeClient the hosted-world message shows in
 * English, and its stop button runs the registered "e4all stop" command, which stops the session
 * (kept for a restart) and makes the voice negotiator forget its guests.
 */
package link.e4all;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import link.e4all.voice.HostVoiceNegotiator;
import link.e4all.voice.VoiceControl;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.RelayServer;

class E4allClientTest {
   @Test
   void stopButtonOfTheHostedWorldMessageStopsTheSession() throws Exception {
      // The relay's QUIC port is written to e4all.properties in the config directory before the
      // session starts, so the session dials this relay.
      try (RelayServer relay = RelayServer.start(0, 0, Paths.get(System.getProperty("standin.dir")), "localhost")) {
         Files.createDirectories(Agnos.configDir());
         Files.writeString(Agnos.configDir().resolve("e4all.properties"), "relayPort=" + relay.quicPort() + "\n");
         // This is run as the game runs it, so the "e4all stop" command and the English texts that
         // the assertions below read are in place.
         new E4allClient().onInitializeClient();
         // The client's player is the same ServerPlayer object that the assertion at the voice
         // step looks up, so a payload sent to the server is recorded as coming from this guest.
         ServerPlayer guest = new ServerPlayer("guest");
         Minecraft.getInstance().player = guest;
         EventLoopGroup group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
         try {
            // The server pipeline is left empty because this test checks only the session state
            // and the voice channel, not guest traffic.
            SessionManager.startForServer(new ChannelInitializer<Channel>() {
               @Override
               protected void initChannel(Channel ch) {
               }
            }, group, new MinecraftServer("world", true), 25565);
            QuiclimeSession session = SessionManager.current();
            // This polls at most 500 times at 20 ms, about 10 s, for STARTED; it does not assert,
            // so a session that never starts fails the assertions that follow.
            for (int i = 0; i < 500 && session.state != QuiclimeSession.State.STARTED; i++) {
               Thread.sleep(20);
            }
            // True means Fabric or Forge delivered the payload; on the hosting side it reaches
            // HostVoiceNegotiator, which files it under the guest player.
            assertTrue(VoiceControl.sendToServer(new byte[] {1, 2}));
            assertEquals(1, HostVoiceNegotiator.INSTANCE.receivedFrom(guest).size());

            // The hosted-world message is expected as the first chat message.
            Component hosted = Minecraft.getInstance().gui.getChat().getMessages().get(0);
            assertTrue(hosted.getString().startsWith("[e4all] Your world is open to guests."), hosted.getString());
            // The stop button is found as the first sibling whose click runs a command;
            // orElseThrow fails the test if no such sibling exists.
            ClickEvent stop = hosted.getSiblings().stream().map(c -> c.getStyle().getClickEvent())
               .filter(c -> c != null && c.getAction() == ClickEvent.Action.RUN_COMMAND).findFirst().orElseThrow();
            Minecraft.getInstance().handleChatClick(stop);

            // The stopped session stays current so it can be restarted, and stopping also clears
            // what the negotiator kept for the guest.
            assertEquals(QuiclimeSession.State.STOPPED, session.state);
            assertSame(session, SessionManager.current());
            assertTrue(HostVoiceNegotiator.INSTANCE.receivedFrom(guest).isEmpty());
         } finally {
            // The group is shut down in finally so a failed assertion does not leave its threads
            // running.
            group.shutdownGracefully();
         }
      }
   }
}
