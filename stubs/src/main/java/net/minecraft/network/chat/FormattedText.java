/*
 * Stand-in for the game's formatted text (the game is not served): text that can be read as one
 * string, which is all a language needs to lay it out.
 */
package net.minecraft.network.chat;

public interface FormattedText {
   String getString();
}
