/*
 * Stand-in for the release host (GitHub release downloads) that NativeDownloader fetches natives
 * and their manifests from. It is an HTTPS file server over one folder: the request path maps to
 * the same relative path in the folder, so https://github.com/OWNER/e4all-natives/releases/
 * download/TAG/FILE is served from FOLDER/OWNER/e4all-natives/releases/download/TAG/FILE. GET and
 * HEAD only; anything outside the folder or not a regular file is 404. The TLS key is the
 * stand-in one from StandInTls; clients reach it through -Djdk.net.hosts.file and trust it through
 * -Djavax.net.ssl.trustStore, so no code path changes for it.
 * Usage: ReleaseHost FOLDER [PORT=443] [TLS_DIR=stand-in]
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ReleaseHost {
   private final HttpsServer server;
   private final Path root;

   private ReleaseHost(HttpsServer server, Path root) {
      this.server = server;
      this.root = root;
   }

   /** Serves folder on 127.0.0.1:port (the hosts file maps the release host name there). */
   public static ReleaseHost start(Path folder, int port, Path tlsDir) throws Exception {
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(StandInTls.keyManagers(tlsDir).getKeyManagers(), null, null);
      HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(tls));
      ReleaseHost host = new ReleaseHost(server, folder.toAbsolutePath().normalize());
      server.createContext("/", host::handle);
      server.start();
      return host;
   }

   public void stop() {
      server.stop(0);
   }

   private void handle(HttpExchange exchange) throws IOException {
      try (exchange) {
         String method = exchange.getRequestMethod();
         if (!method.equals("GET") && !method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Allow", "GET, HEAD");
            exchange.sendResponseHeaders(405, -1);
            return;
         }
         // getPath is already percent-decoded; normalising and the prefix check keep ".." inside.
         Path file = root.resolve(exchange.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
         if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            System.out.println("release host: " + method + " " + exchange.getRequestURI() + " -> 404");
            exchange.sendResponseHeaders(404, -1);
            return;
         }
         long size = Files.size(file);
         exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
         System.out.println("release host: " + method + " " + exchange.getRequestURI() + " -> 200 (" + size + " bytes)");
         if (method.equals("HEAD")) {
            // The server sends no body for HEAD and would warn about a length, so it is set by hand.
            exchange.getResponseHeaders().set("Content-Length", Long.toString(size));
            exchange.sendResponseHeaders(200, -1);
            return;
         }
         // A zero length means chunked to this server, so an empty file is sent as "no body".
         exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
         try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
         }
      }
   }

   public static void main(String[] args) throws Exception {
      if (args.length < 1) {
         System.err.println("usage: ReleaseHost FOLDER [PORT=443] [TLS_DIR=stand-in]");
         System.exit(2);
      }
      Path folder = Paths.get(args[0]);
      int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
      Path tlsDir = Paths.get(args.length > 2 ? args[2] : "stand-in");
      start(folder, port, tlsDir);
      System.out.println("release host: serving " + folder.toAbsolutePath() + " on https://127.0.0.1:" + port
         + " (trust store " + tlsDir.toAbsolutePath().resolve("trust.p12") + ", hosts file " + tlsDir.toAbsolutePath().resolve("hosts") + ")");
   }
}
