/*
 * The translation fallback: wrapped around a language that lacks the mod's keys, never around one
 * that has them or around itself, English under the selected locale's file.
 */
package link.e4all;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.Test;

class E4allTranslationsTest {
   private static final String HOSTED = "text.e4all_minecraft.chatbox.hosted";
   private static final String USAGE = "text.e4all_minecraft.conninfo.usage";

   // The game's language, knowing just the given keys.
   private static Language gameLanguage(Map<String, String> keys) {
      Language lang = new Language() {
         @Override
         public String getOrDefault(String key, String defaultValue) {
            return keys.getOrDefault(key, defaultValue);
         }

         @Override
         public boolean has(String key) {
            return keys.containsKey(key);
         }

         @Override
         public boolean isDefaultRightToLeft() {
            return false;
         }

         @Override
         public FormattedCharSequence getVisualOrder(FormattedText text) {
            return sink -> true;
         }
      };
      Language.inject(lang);
      return lang;
   }

   private static String text(String key, Object... args) {
      return Component.translatable(key, args).getString();
   }

   @Test
   void wrapsOnceWhenAKeyIsMissing() {
      // Only the older key: still wrapped, and the game's own text for it wins.
      Language game = gameLanguage(Map.of(HOSTED, " Mundo abierto."));
      E4allTranslations.ensureInstalled();
      Language wrapped = Language.getInstance();
      assertNotSame(game, wrapped);
      assertEquals(" Mundo abierto.", text(HOSTED));
      assertEquals("(hidden)", text("text.e4all_minecraft.chatbox.hidden"));
      assertEquals("no.such.key", text("no.such.key"));
      E4allTranslations.ensureInstalled();
      assertSame(wrapped, Language.getInstance());
   }

   @Test
   void leavesALanguageWithBothKeys() {
      Language game = gameLanguage(Map.of(HOSTED, "a", USAGE, "b"));
      E4allTranslations.ensureInstalled();
      assertSame(game, Language.getInstance());
   }

   @Test
   void selectedLocaleOverEnglish() {
      gameLanguage(Map.of());
      Minecraft.getInstance().getLanguageManager().setSelected("XX_TEST");
      E4allTranslations.ensureInstalled();
      // %d in the bundled file is served as %s.
      assertEquals("[Stopp 3]", text("text.e4all_minecraft.chatbox.stopButton", 3));
      assertEquals("[Copy]", text("text.e4all_minecraft.chatbox.copyButton"));
   }
}
