/*
 * Stand-in for the game's chat window (the game is not served): it keeps every message posted to
 * it, in order, and prints each one's text to standard output where the game would draw it.
 */
package net.minecraft.client.gui.components;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

public class ChatComponent {
   // Messages arrive from the mod's worker threads as well as the caller's.
   private final List<Component> messages = new CopyOnWriteArrayList<>();

   public void addMessage(Component message) {
      this.messages.add(message);
      System.out.println("[CHAT] " + message.getString());
   }

   public List<Component> getMessages() {
      return Collections.unmodifiableList(this.messages);
   }
}
