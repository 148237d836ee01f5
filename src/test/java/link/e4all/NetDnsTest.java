/*
 * NetDns asks the DNS server its setting names (the stand-in, answering from the stand-in hosts
 * file) and fails with UnknownHostException for a name it does not know.
 */
package link.e4all;

import static org.junit.jupiter.api.Assertions.*;

import java.net.UnknownHostException;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import standin.DnsServer;

class NetDnsTest {
   @Test
   void resolvesThroughConfiguredServer() throws Exception {
      DnsServer dns = DnsServer.start(Paths.get(System.getProperty("standin.dir"), "hosts"), 0);
      try {
         System.setProperty("e4all.dns.server", "127.0.0.1:" + dns.port());
         assertEquals("127.0.0.1", NetDns.resolve("github.com").getHostAddress());
         assertThrows(UnknownHostException.class, () -> NetDns.resolve("missing.invalid"));
      } finally {
         dns.stop();
      }
   }
}
