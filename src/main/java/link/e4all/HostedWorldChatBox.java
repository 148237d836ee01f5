/*
 * Builds the chat message shown after a world is hosted and recognises the game's own "world
 * published" message. create chains styled and translatable parts through Mirror, in this order:
 * prefix, hosted text, domain, port, a line break, copy and stop buttons, and an optional offline
 * notice. isPublishStarted first checks translation keys, then falls back to matching rendered
 * text.
 */
package link.e4all;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class HostedWorldChatBox {
   private HostedWorldChatBox() {
   }

   public static Component create(String domain, int port, boolean offline, boolean hide) {
      // A null domain becomes "localhost" for both the shown text and the clipboard.
      String cleanDomain = domain != null ? domain : "localhost";
      Component displayDomain;
      if (hide) {
         displayDomain = Mirror.translatable("text.e4all_minecraft.chatbox.hidden");
      } else {
         displayDomain = Mirror.literal(cleanDomain);
      }

      // Zero or negative ports are shown as 25565.
      int displayPort = port > 0 ? port : 25565;

      Component domainComp = Mirror.style(
         displayDomain,
         ChatFormatting.GREEN,
         Boolean.TRUE,
         Mirror.copyToClipboard(cleanDomain),
         Mirror.showText(Mirror.translatable("text.e4all_minecraft.chatbox.copyHover"))
      );

      Component copyBtn = Mirror.style(
         Mirror.translatable("text.e4all_minecraft.chatbox.copyButton"),
         ChatFormatting.YELLOW,
         null,
         Mirror.copyToClipboard(cleanDomain),
         Mirror.showText(Mirror.translatable("text.e4all_minecraft.chatbox.copyBtnHover"))
      );

      Component stopBtn = Mirror.style(
         Mirror.translatable("text.e4all_minecraft.chatbox.stopButton"),
         ChatFormatting.RED,
         null,
         Mirror.runCommand("/e4all stop"),
         Mirror.showText(Mirror.translatable("text.e4all_minecraft.chatbox.stopBtnHover"))
      );

      Component prefix = Mirror.style(Mirror.literal("[e4all]"), ChatFormatting.GOLD, null, null, null);

      Component msg = Mirror.append(prefix, Mirror.translatable("text.e4all_minecraft.chatbox.hosted"));
      msg = Mirror.append(
         msg,
         Mirror.style(Mirror.translatable("text.e4all_minecraft.chatbox.domain"), ChatFormatting.GRAY, null, null, null)
      );
      msg = Mirror.append(msg, domainComp);
      msg = Mirror.append(
         msg,
         Mirror.style(Mirror.translatable("text.e4all_minecraft.chatbox.port"), ChatFormatting.GRAY, null, null, null)
      );
      msg = Mirror.append(msg, Mirror.style(Mirror.literal(String.valueOf(displayPort)), ChatFormatting.WHITE, null, null, null));
      // The line break puts the two buttons on a second line under the address.
      msg = Mirror.append(msg, Mirror.literal("\n"));
      msg = Mirror.append(msg, copyBtn);
      msg = Mirror.append(msg, Mirror.literal(" "));
      msg = Mirror.append(msg, stopBtn);

      if (offline) {
         msg = Mirror.append(
            msg,
            Mirror.style(Mirror.translatable("text.e4all_minecraft.chatbox.offlineNotice"), ChatFormatting.YELLOW, null, null, null)
         );
      }

      return msg;
   }

   public static boolean isPublishStarted(Component component) {
      if (component == null) {
         return false;
      }
      try {
         String key = DisconnectScreens.translationKeyOf(component);
         // A key under "commands.publish." decides: only the two start keys count, as the failure
         // and already-published keys share that prefix.
         if (key != null && key.startsWith("commands.publish.")) {
            return key.equals("commands.publish.started") || key.equals("commands.publish.success");
         }
         // Only direct siblings are checked, not deeper children.
         for (Component sibling : Mirror.getSiblings(component)) {
            String sibKey = DisconnectScreens.translationKeyOf(sibling);
            if (sibKey != null && sibKey.startsWith("commands.publish.")) {
               return sibKey.equals("commands.publish.started") || sibKey.equals("commands.publish.success");
            }
         }

         // Fall back to matching the rendered text in a few known languages.
         String text = Mirror.getString(component);
         if (text == null) {
            return false;
         }
         String lower = text.toLowerCase(Locale.ROOT);
         // Matching runs on the lowercased full string, covering English, German, French and
         // Spanish phrasings.
         return lower.startsWith("local game hosted on port")
            || lower.contains("hosted on port")
            || lower.startsWith("this world is now open to lan")
            || lower.contains("world successfully hosted")
            || lower.contains("world hosted successfully")
            || lower.startsWith("lokales spiel auf port")
            || lower.contains("gehostet auf port")
            || lower.contains("erfolgreich im lan freigegeben")
            || lower.startsWith("partie locale")
            || lower.startsWith("partida local");
      } catch (Throwable t) {
         return false;
      }
   }
}
