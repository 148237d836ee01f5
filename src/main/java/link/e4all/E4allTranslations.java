/*
 * Decides whether the game's current language needs this mod's translation keys and, if it does,
 * wraps it in a fallback layer. ensureInstalled and onLanguageInjected both lead to one check:
 * when both sentinel keys already resolve, nothing happens. Otherwise the selected locale code is
 * read by reflection, the bundled JSON files are merged into one immutable map, and a
 * FallbackLanguage holding that map and the old language is injected. No mutable static state is
 * kept, so the whole path can run again each time a language is supplied.
 */
package link.e4all;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Supplies the {@code e4all_minecraft} translation keys to the active
 * {@link net.minecraft.locale.Language} when they are missing from it.
 *
 * The bundled {@code en_us} file is loaded first as a baseline, then the
 * selected locale is overlaid on top, and the result is wrapped around the
 * current language via {@link net.minecraft.locale.Language#inject}. Keys the
 * real language already knows are always served from it. Installation is
 * skipped when the sentinel keys already resolve, and every entry point
 * catches {@link Throwable}, so failure leaves the fallback uninstalled.
 */
public final class E4allTranslations {
   private static final Gson GSON = new Gson();

   // %d / %f style placeholders are rewritten to %s, keeping any argument index.
   private static final Pattern UNSUPPORTED_FORMAT_PATTERN = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");

   private static final String SENTINEL_KEY = "text.e4all_minecraft.chatbox.hosted";
   private static final String SENTINEL_NEW_KEY = "text.e4all_minecraft.conninfo.usage";

   private E4allTranslations() {
   }

   public static void ensureInstalled() {
      try {
         onLanguageInjected(net.minecraft.locale.Language.getInstance());
      } catch (Throwable t) {
         E4allClient.LOGGER.debug("e4all: could not pre-install translation fallback", t);
      }
   }

   public static void onLanguageInjected(net.minecraft.locale.Language current) {
      // A language already wrapped here is returned from at once, so repeated calls never stack
      // wrappers.
      if (current == null || current instanceof FallbackLanguage) {
         return;
      }
      try {
         // Both keys are needed to skip, so a language that has only the older key is still
         // wrapped.
         if (current.has(SENTINEL_KEY) && current.has(SENTINEL_NEW_KEY)) {
            return;
         }
         String code = detectSelectedLanguageCode();
         Map<String, String> bundled = loadBundledTranslations(code);
         // An empty map means no bundled file could be read, and then the current language is left
         // in place.
         if (bundled.isEmpty()) {
            return;
         }
         net.minecraft.locale.Language.inject(new FallbackLanguage(current, bundled));
      } catch (Throwable t) {
         E4allClient.LOGGER.warn("e4all: failed to apply translation fallback", t);
      }
   }

   static Map<String, String> loadBundledTranslations(String selectedCode) {
      Map<String, String> translations = new HashMap<>();
      // English is loaded first and the selected locale overwrites matching keys, so keys that
      // locale lacks still show in English.
      loadLocaleInto("en_us", translations);
      if (selectedCode != null && !selectedCode.isEmpty() && !"en_us".equalsIgnoreCase(selectedCode)) {
         // The code is lowercased with Locale.ROOT so "EN_GB" and "en_gb" find the same resource,
         // and "en_us" in any case is not read twice.
         loadLocaleInto(selectedCode.toLowerCase(Locale.ROOT), translations);
      }
      return translations.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(translations);
   }

   private static void loadLocaleInto(String code, Map<String, String> out) {
      String modernPath = "/assets/e4all/lang/" + code + ".json";
      String legacyPath = "/assets/e4mc_minecraft/lang/" + code + ".json";
      // The legacy directory is read only if the modern file is missing or fails to read; after
      // the first successful read the method returns.
      for (String path : new String[] {modernPath, legacyPath}) {
         try (InputStream in = E4allTranslations.class.getResourceAsStream(path)) {
            if (in == null) {
               continue;
            }
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
               JsonObject obj = GSON.fromJson(reader, JsonObject.class);
               // Gson gives null for an empty file, and the legacy path is then not tried.
               if (obj == null) {
                  return;
               }
               for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                  JsonElement val = entry.getValue();
                  // Only primitive values are kept; nested objects and arrays are dropped.
                  if (val != null && val.isJsonPrimitive()) {
                     String value = UNSUPPORTED_FORMAT_PATTERN.matcher(val.getAsString()).replaceAll("%$1s");
                     out.put(entry.getKey(), value);
                  }
               }
            }
            return;
         } catch (Throwable t) {
            E4allClient.LOGGER.debug("e4all: failed reading bundled lang file {}", path, t);
         }
      }
   }

   private static String detectSelectedLanguageCode() {
      try {
         // If the client check throws, detection goes on and tries reflection anyway.
         if (!Agnos.isClient()) {
            return "en_us";
         }
      } catch (Throwable ignored) {
      }
      try {
         Object mc = Mirror.getMinecraft();
         if (mc == null) {
            return "en_us";
         }
         Object langManager = invokeNoArg(mc, "getLanguageManager", "method_1526", "m_91102_");
         if (langManager == null) {
            return "en_us";
         }
         Object selected = invokeNoArg(langManager, "getSelected", "method_4669", "m_118981_");
         // The selected value may already be the code string; otherwise its code is read from it
         // by reflection.
         if (selected instanceof String code && !code.isEmpty()) {
            return code;
         }
         if (selected == null) {
            return "en_us";
         }
         Object codeObj = invokeNoArg(selected, "getCode", "method_4676", "m_118993_");
         if (codeObj instanceof String code && !code.isEmpty()) {
            return code;
         }
         return "en_us";
      } catch (Throwable ignored) {
         return "en_us";
      }
   }

   /**
    * Tries each name as a public no-argument method in order and returns the first call that does
    * not throw, even if it returns null; gives null when target is null or every name fails.
    */
   private static Object invokeNoArg(Object target, String... names) {
      if (target == null) {
         return null;
      }
      for (String name : names) {
         try {
            Method m = target.getClass().getMethod(name);
            return m.invoke(target);
         } catch (Throwable ignored) {
         }
      }
      return null;
   }

   // Serves keys from the real language first and falls back to the bundled translations.
   private static final class FallbackLanguage extends net.minecraft.locale.Language {
      private final net.minecraft.locale.Language delegate;
      private final Map<String, String> translations;

      private FallbackLanguage(net.minecraft.locale.Language delegate, Map<String, String> translations) {
         this.delegate = delegate;
         this.translations = translations;
      }

      @Override
      public String getOrDefault(String key) {
         // The delegate is asked first, so bundled text never overrides a key the real language
         // defines.
         if (this.delegate.has(key)) {
            return this.delegate.getOrDefault(key);
         }
         String value = this.translations.get(key);
         // Missing from both maps, the key itself is returned.
         return value != null ? value : key;
      }

      @Override
      public String getOrDefault(String key, String defaultValue) {
         if (this.delegate.has(key)) {
            return this.delegate.getOrDefault(key, defaultValue);
         }
         String value = this.translations.get(key);
         return value != null ? value : defaultValue;
      }

      @Override
      public boolean has(String key) {
         return this.delegate.has(key) || this.translations.containsKey(key);
      }

      @Override
      public boolean isDefaultRightToLeft() {
         return this.delegate.isDefaultRightToLeft();
      }

      @Override
      public net.minecraft.util.FormattedCharSequence getVisualOrder(net.minecraft.network.chat.FormattedText text) {
         return this.delegate.getVisualOrder(text);
      }
   }
}
