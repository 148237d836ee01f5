/*
 * Stand-in for the game's chat hover event (the game is not served): the text shown while the
 * pointer rests on a piece of chat.
 */
package net.minecraft.network.chat;

public class HoverEvent {
   private final Action action;
   private final Component value;

   public HoverEvent(Action action, Component value) {
      this.action = action;
      this.value = value;
   }

   public enum Action {
      SHOW_TEXT
   }
}
