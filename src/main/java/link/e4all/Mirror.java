/*
 * The mod's one doorway to the game's chat types and client: building literal and translatable
 * components, styling them with colour, bold and click / hover actions, joining them, reading them
 * back, and posting a message to the client's chat. The client is looked up by reflection, so on a
 * game without one (a dedicated server) getMinecraft is null and messages go to the log instead.
 */
package link.e4all;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

public final class Mirror {
   private Mirror() {
   }

   public static Component literal(String text) {
      return Component.literal(text);
   }

   public static Component translatable(String key) {
      return Component.translatable(key);
   }

   public static Component style(Component component, ChatFormatting color, Boolean bold, ClickEvent click, HoverEvent hover) {
      // Each null leaves the component's own setting for that part in place.
      Style style = component.getStyle();
      if (color != null) {
         style = style.withColor(color);
      }
      if (bold != null) {
         style = style.withBold(bold);
      }
      if (click != null) {
         style = style.withClickEvent(click);
      }
      if (hover != null) {
         style = style.withHoverEvent(hover);
      }
      return component.copy().setStyle(style);
   }

   public static ClickEvent copyToClipboard(String text) {
      return new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, text);
   }

   public static ClickEvent runCommand(String command) {
      return new ClickEvent(ClickEvent.Action.RUN_COMMAND, command);
   }

   public static HoverEvent showText(Component text) {
      return new HoverEvent(HoverEvent.Action.SHOW_TEXT, text);
   }

   // A copy, so the first component can be reused as a prefix of other messages.
   public static Component append(Component first, Component second) {
      return first.copy().append(second);
   }

   public static List<Component> getSiblings(Component component) {
      return component.getSiblings();
   }

   public static String getString(Component component) {
      return component.getString();
   }

   /**
    * The running client, found by name under each mapping's name for getInstance; null when the
    * client class is absent or no name answers.
    */
   public static Object getMinecraft() {
      Class<?> type;
      try {
         type = Class.forName("net.minecraft.client.Minecraft");
      } catch (Throwable t) {
         return null;
      }
      for (String name : new String[] {"getInstance", "method_1551", "m_91087_"}) {
         try {
            Method m = type.getMethod(name);
            return m.invoke(null);
         } catch (Throwable ignored) {
         }
      }
      return null;
   }

   public static void addMessage(Component message) {
      Object mc = getMinecraft();
      if (mc == null) {
         E4allClient.LOGGER.info("e4all: {}", message.getString());
         return;
      }
      ((Minecraft) mc).gui.getChat().addMessage(message);
   }
}
