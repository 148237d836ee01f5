/*
 * Stand-in for the game's chat colours (the game is not served): only the colours the mod styles
 * its chat with.
 */
package net.minecraft;

public enum ChatFormatting {
   GREEN,
   YELLOW,
   RED,
   GOLD,
   GRAY,
   WHITE
}
