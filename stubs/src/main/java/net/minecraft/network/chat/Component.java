/*
 * Stand-in for the game's chat component (the game is not served): its own contents, a style and
 * sibling components that follow it. Its string is its own text followed by its siblings' strings.
 */
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {
   ComponentContents getContents();

   Style getStyle();

   List<Component> getSiblings();

   MutableComponent copy();

   @Override
   default String getString() {
      StringBuilder out = new StringBuilder(this.getContents().text());
      for (Component sibling : this.getSiblings()) {
         out.append(sibling.getString());
      }
      return out.toString();
   }

   static MutableComponent literal(String text) {
      return new MutableComponent(new LiteralContents(text));
   }

   static MutableComponent translatable(String key, Object... args) {
      return new MutableComponent(new TranslatableContents(key, args));
   }
}
