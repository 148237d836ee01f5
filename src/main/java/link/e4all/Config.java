/*
 * The mod's settings, read once from e4all.properties in the game's config folder. A setting the
 * file does not hold, or holds in a form that does not parse, keeps its default, so a missing or
 * partly wrong file still leaves every entry with a value. Each entry hands out its value through
 * value().
 */
package link.e4all;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Function;

public final class Config {
   public static final Config INSTANCE = new Config(Agnos.configDir().resolve("e4all.properties"));

   /** How long a guest's login waits for the hosted world to be ready, in milliseconds. */
   public final Entry<Integer> loginReadyTimeoutMs;
   /** The relay the session connects to over QUIC. */
   public final Entry<String> relayHost;
   public final Entry<Integer> relayPort;
   /** Whether the chat shows a placeholder instead of the world's public address. */
   public final Entry<Boolean> hideDomain;

   private Config(Path file) {
      Properties props = new Properties();
      if (Files.isRegularFile(file)) {
         try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(in);
         } catch (IOException e) {
            E4allClient.LOGGER.warn("e4all: could not read {}, using the default settings", file, e);
         }
      }
      this.loginReadyTimeoutMs = new Entry<>(props, "loginReadyTimeoutMs", 30000, Integer::valueOf);
      this.relayHost = new Entry<>(props, "relayHost", "localhost", Function.identity());
      this.relayPort = new Entry<>(props, "relayPort", 4433, Integer::valueOf);
      this.hideDomain = new Entry<>(props, "hideDomain", Boolean.FALSE, Boolean::valueOf);
   }

   public static final class Entry<T> {
      private final T value;

      private Entry(Properties props, String key, T fallback, Function<String, T> parse) {
         String raw = props.getProperty(key);
         T parsed = fallback;
         if (raw != null && !raw.isBlank()) {
            try {
               parsed = parse.apply(raw.trim());
            } catch (RuntimeException e) {
               E4allClient.LOGGER.warn("e4all: setting {} = \"{}\" does not parse, using {}", key, raw, fallback);
            }
         }
         this.value = parsed;
      }

      public T value() {
         return this.value;
      }
   }
}
