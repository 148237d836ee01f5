/*
 * Stand-in for the game's current language (the game is not served): one process-wide instance that
 * translation keys resolve through, which a mod may replace with inject. The instance in place at
 * start knows no keys, so every key reads as itself, as in the game before its language loads.
 */
package net.minecraft.locale;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
   private static volatile Language instance = new Language() {
      @Override
      public String getOrDefault(String key, String defaultValue) {
         return defaultValue;
      }

      @Override
      public boolean has(String key) {
         return false;
      }

      @Override
      public boolean isDefaultRightToLeft() {
         return false;
      }

      // Left to right, so the display order is the reading order.
      @Override
      public FormattedCharSequence getVisualOrder(FormattedText text) {
         String s = text.getString();
         return sink -> s.codePoints().allMatch(sink);
      }
   };

   public static Language getInstance() {
      return instance;
   }

   public static void inject(Language language) {
      instance = language;
   }

   public String getOrDefault(String key) {
      return this.getOrDefault(key, key);
   }

   public abstract String getOrDefault(String key, String defaultValue);

   public abstract boolean has(String key);

   public abstract boolean isDefaultRightToLeft();

   public abstract FormattedCharSequence getVisualOrder(FormattedText text);
}
