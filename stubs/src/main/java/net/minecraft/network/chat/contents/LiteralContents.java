/*
 * Stand-in for the game's literal contents (the game is not served): fixed text, shown as given.
 */
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String text) implements ComponentContents {
}
