/*
 * Stand-in for the game's component contents (the game is not served): the part of a chat
 * component that is its own text, before its siblings.
 */
package net.minecraft.network.chat;

public interface ComponentContents {
   // The text as it reads now; translated contents resolve through the current language.
   String text();
}
