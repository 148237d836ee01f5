/*
 * The hosted-world chat message as the game shows it in English (with the translation fallback
 * installed, as at client start), and recognising the game's own "world published" message.
 */
package link.e4all;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HostedWorldChatBoxTest {
   /**
    * Translations are installed once for the class; without them getString returns the keys
    * instead of English.
    */
   @BeforeAll
   static void installTranslations() {
      E4allTranslations.ensureInstalled();
   }

   @Test
   void createShowsAddressPortAndButtons() {
      // Sibling indexes used below: 2 is the shown address, 6 also copies that address, and 8 is
      // the Stop button.
      Component msg = HostedWorldChatBox.create("example.org", 4242, false, false);
      assertEquals("[e4all] Your world is open to guests. Address: example.org Port: 4242\n[Copy] [Stop]", msg.getString());
      // The whole message is gold, while the address part is green and bold and copies its value
      // to the clipboard when clicked.
      assertEquals(ChatFormatting.GOLD, msg.getStyle().getColor());
      List<Component> parts = msg.getSiblings();
      Style domain = parts.get(2).getStyle();
      assertEquals(ChatFormatting.GREEN, domain.getColor());
      assertTrue(domain.isBold());
      assertEquals(ClickEvent.Action.COPY_TO_CLIPBOARD, domain.getClickEvent().getAction());
      assertEquals("example.org", domain.getClickEvent().getValue());
      assertEquals("example.org", parts.get(6).getStyle().getClickEvent().getValue());
      // The Stop button runs the command with its leading slash and, unlike the address, is not
      // bold.
      ClickEvent stop = parts.get(8).getStyle().getClickEvent();
      assertEquals(ClickEvent.Action.RUN_COMMAND, stop.getAction());
      assertEquals("/e4all stop", stop.getValue());
      assertFalse(parts.get(8).getStyle().isBold());
   }

   @Test
   void createHiddenOfflineWithDefaults() {
      // A null address and port 0 fall back to localhost and 25565; the third argument shows
      // "(hidden)" in place of the address, and the fourth adds the offline line as sibling 9 in
      // yellow.
      Component msg = HostedWorldChatBox.create(null, 0, true, true);
      assertEquals("[e4all] Your world is open to guests. Address: (hidden) Port: 25565\n[Copy] [Stop]"
         + "\nThis world is in offline mode: guests' accounts are not checked.", msg.getString());
      // Hidden only on screen: the buttons still copy the real address.
      assertEquals("localhost", msg.getSiblings().get(2).getStyle().getClickEvent().getValue());
      assertEquals(ChatFormatting.YELLOW, msg.getSiblings().get(9).getStyle().getColor());
   }

   @Test
   void publishStartedByKey() {
      // The translation key is matched anywhere in the component, including a sibling appended
      // after literal text; both publish keys match, and other keys do not.
      assertTrue(HostedWorldChatBox.isPublishStarted(Component.translatable("commands.publish.started", 25565)));
      assertTrue(HostedWorldChatBox.isPublishStarted(Component.literal("> ").append(Component.translatable("commands.publish.success"))));
      assertFalse(HostedWorldChatBox.isPublishStarted(Component.translatable("commands.stop.stopping")));
   }

   @Test
   void publishStartedByText() {
      // Plain text is matched in English and German wording with a port number; null, an ordinary
      // chat line that mentions hosting, and the mod's own hosted message are all rejected.
      assertTrue(HostedWorldChatBox.isPublishStarted(Component.literal("Local game hosted on port 51234")));
      assertTrue(HostedWorldChatBox.isPublishStarted(Component.literal("Lokales Spiel auf Port 51234 geöffnet")));
      assertFalse(HostedWorldChatBox.isPublishStarted(null));
      assertFalse(HostedWorldChatBox.isPublishStarted(Component.literal("<Alex> hosted a party")));
      assertFalse(HostedWorldChatBox.isPublishStarted(HostedWorldChatBox.create("example.org", 25565, false, false)));
   }
}
