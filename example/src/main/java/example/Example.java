/*
 * The example: it plays the game's part around the mod and no more. It starts the mod as Fabric
 * would (onInitializeClient), stands up an integrated server whose child handler answers each line
 * a guest sends, opens the world to guests as the game's publish hook would
 * (SessionManager.startForServer) and prints the chat. Typing "stop" clicks the chat box's stop
 * button, which runs the mod's "e4all stop" command. The client, the server and the chat are
 * stand-ins from stubs/; the relay is the stand-in relay started beside it (see README).
 */
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;

import link.e4all.E4allClient;
import link.e4all.QuiclimeSession;
import link.e4all.SessionManager;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public final class Example {
   private Example() {
   }

   public static void main(String[] args) throws Exception {
      new E4allClient().onInitializeClient();

      MinecraftServer server = new MinecraftServer("Example world", false);
      EventLoopGroup group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
      // Stands for the game's connection pipeline: it answers what a guest sends.
      ChannelInitializer<Channel> childHandler = new ChannelInitializer<>() {
         @Override
         protected void initChannel(Channel channel) {
            channel.pipeline().addLast(new SimpleChannelInboundHandler<ByteBuf>() {
               @Override
               protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
                  String text = msg.toString(StandardCharsets.UTF_8);
                  ctx.writeAndFlush(Unpooled.copiedBuffer(server.getMotd() + " heard: " + text, StandardCharsets.UTF_8));
               }
            });
         }
      };
      SessionManager.startForServer(childHandler, group, server, 25565);

      System.out.println("Type \"stop\" to stop sharing the world.");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line; (line = in.readLine()) != null; ) {
         if (line.trim().equals("stop")) {
            ClickEvent stop = stopButton(Minecraft.getInstance().gui.getChat().getMessages());
            if (stop == null) {
               System.out.println("No hosted-world message in chat yet.");
               continue;
            }
            Minecraft.getInstance().handleChatClick(stop);
            QuiclimeSession session = SessionManager.current();
            System.out.println("Session state: " + (session == null ? "none" : session.state));
            break;
         }
      }
      group.shutdownGracefully().syncUninterruptibly();
   }

   // The newest chat message's part that runs a command: the hosted-world message's stop button.
   private static ClickEvent stopButton(List<Component> messages) {
      for (int i = messages.size() - 1; i >= 0; i--) {
         for (Component part : messages.get(i).getSiblings()) {
            ClickEvent click = part.getStyle().getClickEvent();
            if (click != null && click.getAction() == ClickEvent.Action.RUN_COMMAND) {
               return click;
            }
         }
      }
      return null;
   }
}
