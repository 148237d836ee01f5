/*
 * Stand-in for the game's translatable contents (the game is not served): a translation key and
 * its arguments. The text is looked up in the current Language each time it is read, and %s /
 * %1$s / %% in it are filled as the game does; a template that does not fit its arguments is
 * shown unfilled.
 */
package net.minecraft.network.chat.contents;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
   private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

   private final String key;
   private final Object[] args;

   public TranslatableContents(String key, Object[] args) {
      this.key = key;
      this.args = args;
   }

   public String getKey() {
      return this.key;
   }

   @Override
   public String text() {
      String template = Language.getInstance().getOrDefault(this.key);
      if (this.args.length == 0) {
         return template;
      }
      Matcher m = FORMAT.matcher(template);
      StringBuilder out = new StringBuilder();
      int next = 0;
      while (m.find()) {
         String replacement;
         if ("%".equals(m.group(2))) {
            replacement = "%";
         } else if ("s".equals(m.group(2))) {
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= this.args.length) {
               return template;
            }
            Object arg = this.args[index];
            replacement = arg instanceof Component c ? c.getString() : String.valueOf(arg);
         } else {
            return template;
         }
         m.appendReplacement(out, Matcher.quoteReplacement(replacement));
      }
      m.appendTail(out);
      return out.toString();
   }
}
