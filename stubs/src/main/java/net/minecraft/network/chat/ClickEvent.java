/*
 * Stand-in for the game's chat click event (the game is not served): what clicking a piece of chat
 * does, and with which value. Minecraft.handleChatClick carries it out.
 */
package net.minecraft.network.chat;

public class ClickEvent {
   private final Action action;
   private final String value;

   public ClickEvent(Action action, String value) {
      this.action = action;
      this.value = value;
   }

   public Action getAction() {
      return this.action;
   }

   public String getValue() {
      return this.value;
   }

   public enum Action {
      RUN_COMMAND,
      COPY_TO_CLIPBOARD
   }
}
