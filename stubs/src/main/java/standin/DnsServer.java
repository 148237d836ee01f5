/*
 * Stand-in for a public DNS resolver, for NetDns. A UDP DNS server on 127.0.0.1 (Netty codec-dns)
 * that answers A queries from a hosts file read at start (lines "IP name...", # starts a comment,
 * only IPv4 addresses count). A known name asked for another type gets an empty answer, an
 * unknown name NXDOMAIN.
 * Usage: DnsServer HOSTS_FILE [PORT=53]
 */
package standin;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.dns.DatagramDnsQuery;
import io.netty.handler.codec.dns.DatagramDnsQueryDecoder;
import io.netty.handler.codec.dns.DatagramDnsResponse;
import io.netty.handler.codec.dns.DatagramDnsResponseEncoder;
import io.netty.handler.codec.dns.DefaultDnsRawRecord;
import io.netty.handler.codec.dns.DnsQuestion;
import io.netty.handler.codec.dns.DnsRecordType;
import io.netty.handler.codec.dns.DnsResponseCode;
import io.netty.handler.codec.dns.DnsSection;

public final class DnsServer {
   /**
    * Every answer carries this fixed TTL, whereas a public resolver passes on the remaining TTL of
    * the record it looked up.
    */
   private static final long TTL_SECONDS = 60;

   private final EventLoopGroup group;
   private final Channel channel;

   private DnsServer(EventLoopGroup group, Channel channel) {
      this.group = group;
      this.channel = channel;
   }

   /** Listens on 127.0.0.1:port (0 picks a free port, see port()). */
   public static DnsServer start(Path hostsFile, int port) throws Exception {
      Map<String, InetAddress> names = readHosts(hostsFile);
      EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
      try {
         Channel channel = new Bootstrap().group(group).channel(NioDatagramChannel.class)
            .handler(new ChannelInitializer<DatagramChannel>() {
               @Override
               protected void initChannel(DatagramChannel ch) {
                  ch.pipeline().addLast(new DatagramDnsQueryDecoder(), new DatagramDnsResponseEncoder(), new Answerer(names));
               }
            })
            .bind(InetAddress.getLoopbackAddress(), port).sync().channel();
         return new DnsServer(group, channel);
      } catch (Exception e) {
         group.shutdownGracefully();
         throw e;
      }
   }

   public int port() {
      return ((InetSocketAddress) channel.localAddress()).getPort();
   }

   public void stop() {
      channel.close().syncUninterruptibly();
      group.shutdownGracefully().syncUninterruptibly();
   }

   private static Map<String, InetAddress> readHosts(Path hostsFile) throws Exception {
      Map<String, InetAddress> names = new HashMap<>();
      for (String line : Files.readAllLines(hostsFile, StandardCharsets.UTF_8)) {
         String[] fields = line.replaceFirst("#.*", "").trim().split("\\s+");
         if (fields.length < 2) {
            continue;
         }
         // A numeric address is parsed without any lookup.
         InetAddress address = InetAddress.getByName(fields[0]);
         if (!(address instanceof Inet4Address)) {
            continue;
         }
         for (int i = 1; i < fields.length; i++) {
            names.putIfAbsent(fields[i].toLowerCase(Locale.ROOT), address);
         }
      }
      return names;
   }

   private static final class Answerer extends SimpleChannelInboundHandler<DatagramDnsQuery> {
      private final Map<String, InetAddress> names;

      Answerer(Map<String, InetAddress> names) {
         this.names = names;
      }

      @Override
      protected void channelRead0(ChannelHandlerContext ctx, DatagramDnsQuery query) {
         DatagramDnsResponse response = new DatagramDnsResponse(query.recipient(), query.sender(), query.id());
         response.setRecursionDesired(query.isRecursionDesired());
         // Answers are marked authoritative and recursion-available is never set, unlike a public
         // recursive resolver, which sets RA and normally answers without the AA flag.
         response.setAuthoritativeAnswer(true);
         DnsQuestion question = query.recordAt(DnsSection.QUESTION);
         String outcome;
         if (question == null) {
            response.setCode(DnsResponseCode.FORMERR);
            outcome = "(no question) -> FORMERR";
         } else {
            response.addRecord(DnsSection.QUESTION, question);
            // Names arrive fully qualified ("github.com."); the hosts file has them without the dot.
            InetAddress address = names.get(question.name().toLowerCase(Locale.ROOT).replaceFirst("\\.$", ""));
            // A name missing from the hosts file is never looked up elsewhere, whereas a public
            // resolver would resolve it upstream before answering NXDOMAIN.
            if (address == null) {
               response.setCode(DnsResponseCode.NXDOMAIN);
            } else if (question.type() == DnsRecordType.A) {
               response.addRecord(DnsSection.ANSWER, new DefaultDnsRawRecord(question.name(), DnsRecordType.A, TTL_SECONDS,
                  Unpooled.wrappedBuffer(address.getAddress())));
            }
            outcome = question.type().name() + " " + question.name() + " -> " + response.code()
               + (response.count(DnsSection.ANSWER) > 0 ? " " + address.getHostAddress() : "");
         }
         System.out.println("dns: " + outcome);
         ctx.writeAndFlush(response);
      }
   }

   public static void main(String[] args) throws Exception {
      if (args.length < 1) {
         System.err.println("usage: DnsServer HOSTS_FILE [PORT=53]");
         System.exit(2);
      }
      DnsServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 53);
      System.out.println("dns: answering A queries from " + Paths.get(args[0]).toAbsolutePath() + " on udp 127.0.0.1:" + server.port());
   }
}
