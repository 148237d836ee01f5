/*
 * Resolves a host name to an IPv4 address with a DNS A query of its own (Netty's resolver), for
 * when the system's lookup fails, as it can on Android. The query goes to the server named by the
 * system property e4all.dns.server ("host:port", a numeric host keeps the system lookup out of
 * it), else to a public resolver. Neither the hosts file nor search domains are consulted.
 */
package link.e4all;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.resolver.ResolvedAddressTypes;
import io.netty.resolver.dns.DnsNameResolver;
import io.netty.resolver.dns.DnsNameResolverBuilder;
import io.netty.resolver.dns.SingletonDnsServerAddressStreamProvider;
import io.netty.util.concurrent.Future;

public final class NetDns {
   private static final String DEFAULT_SERVER = "1.1.1.1:53";
   private static final long QUERY_TIMEOUT_MS = 5_000;

   private NetDns() {
   }

   public static InetAddress resolve(String host) throws UnknownHostException {
      String server = System.getProperty("e4all.dns.server", DEFAULT_SERVER).trim();
      int colon = server.lastIndexOf(':');
      InetSocketAddress address = new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
      // One short-lived loop per lookup: this path is a rare fallback, so nothing is kept running.
      EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
      try {
         DnsNameResolver resolver = new DnsNameResolverBuilder(group.next())
            .datagramChannelType(NioDatagramChannel.class)
            .nameServerProvider(new SingletonDnsServerAddressStreamProvider(address))
            .resolvedAddressTypes(ResolvedAddressTypes.IPV4_ONLY)
            .hostsFileEntriesResolver((name, types) -> null)
            .searchDomains(List.of())
            .queryTimeoutMillis(QUERY_TIMEOUT_MS)
            .build();
         try {
            // The query timeout (with the resolver's few retries) bounds this wait.
            Future<InetAddress> lookup = resolver.resolve(host).awaitUninterruptibly();
            if (lookup.isSuccess()) {
               return lookup.getNow();
            }
            UnknownHostException failure = new UnknownHostException(host);
            failure.initCause(lookup.cause());
            throw failure;
         } finally {
            resolver.close();
         }
      } finally {
         group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
      }
   }
}
