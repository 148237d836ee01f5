/*
 * Reads what the game's disconnect and chat messages are made of: translationKeyOf gives the
 * translation key of a translatable component, so a message can be recognised in any language.
 */
package link.e4all;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class DisconnectScreens {
   private DisconnectScreens() {
   }

   // Null for any other component, such as literal text.
   public static String translationKeyOf(Component component) {
      return component.getContents() instanceof TranslatableContents t ? t.getKey() : null;
   }
}
