/*
 * Stand-in for the game's in-game overlay (the game is not served): it owns the chat window.
 */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
   private final ChatComponent chat = new ChatComponent();

   public ChatComponent getChat() {
      return this.chat;
   }
}
