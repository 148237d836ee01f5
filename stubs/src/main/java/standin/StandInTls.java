/*
 * Stand-in TLS material for the stand-in servers (release host and relay): one self-signed key for
 * localhost, 127.0.0.1 and the release host name, a trust store holding its certificate, and a
 * hosts file mapping those names to 127.0.0.1. Runs point the JVM at them with
 * -Djavax.net.ssl.trustStore=DIR/trust.p12 and -Djdk.net.hosts.file=DIR/hosts. The key is made
 * with the JDK's keytool, once per folder.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

public final class StandInTls {
   public static final String PASSWORD = "changeit";
   public static final String RELEASE_HOST = "github.com";

   private StandInTls() {
   }

   /** Writes keys.p12, trust.p12 and hosts into dir unless they are already there. */
   public static synchronized Path prepare(Path dir) throws IOException, InterruptedException {
      Files.createDirectories(dir);
      Path keys = dir.resolve("keys.p12");
      Path trust = dir.resolve("trust.p12");
      Path cert = dir.resolve("cert.pem");
      if (!Files.isRegularFile(keys) || !Files.isRegularFile(trust)) {
         Files.deleteIfExists(keys);
         Files.deleteIfExists(trust);
         keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:" + RELEASE_HOST + ",ip:127.0.0.1",
            "-validity", "3650", "-keystore", keys.toString(), "-storetype", "PKCS12",
            "-storepass", PASSWORD, "-keypass", PASSWORD);
         keytool("-exportcert", "-rfc", "-alias", "stand-in", "-keystore", keys.toString(),
            "-storepass", PASSWORD, "-file", cert.toString());
         keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.toString(),
            "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
      }
      Path hosts = dir.resolve("hosts");
      if (!Files.isRegularFile(hosts)) {
         Files.writeString(hosts, "127.0.0.1 localhost " + RELEASE_HOST + "\n", StandardCharsets.US_ASCII);
      }
      return dir;
   }

   /** The stand-in key, ready for a TLS server. */
   public static KeyManagerFactory keyManagers(Path dir) throws Exception {
      prepare(dir);
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(dir.resolve("keys.p12"))) {
         store.load(in, PASSWORD.toCharArray());
      }
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      factory.init(store, PASSWORD.toCharArray());
      return factory;
   }

   private static void keytool(String... args) throws IOException, InterruptedException {
      String[] command = new String[args.length + 1];
      command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
      System.arraycopy(args, 0, command, 1, args.length);
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (process.waitFor() != 0) {
         throw new IOException("keytool failed: " + output);
      }
   }

   public static void main(String[] args) throws Exception {
      System.out.println("stand-in TLS material in " + prepare(Paths.get(args.length > 0 ? args[0] : "stand-in")).toAbsolutePath());
   }
}
