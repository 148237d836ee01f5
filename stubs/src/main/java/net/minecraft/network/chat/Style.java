/*
 * Stand-in for the game's text style (the game is not served): colour, bold, and what a click or a
 * hover does. Unset parts are null; styles are immutable and the with* methods return a new one.
 */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
   public static final Style EMPTY = new Style(null, null, null, null);

   private final ChatFormatting color;
   private final Boolean bold;
   private final ClickEvent clickEvent;
   private final HoverEvent hoverEvent;

   private Style(ChatFormatting color, Boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent) {
      this.color = color;
      this.bold = bold;
      this.clickEvent = clickEvent;
      this.hoverEvent = hoverEvent;
   }

   public ChatFormatting getColor() {
      return this.color;
   }

   public boolean isBold() {
      return Boolean.TRUE.equals(this.bold);
   }

   public ClickEvent getClickEvent() {
      return this.clickEvent;
   }

   public HoverEvent getHoverEvent() {
      return this.hoverEvent;
   }

   public Style withColor(ChatFormatting color) {
      return new Style(color, this.bold, this.clickEvent, this.hoverEvent);
   }

   public Style withBold(Boolean bold) {
      return new Style(this.color, bold, this.clickEvent, this.hoverEvent);
   }

   public Style withClickEvent(ClickEvent clickEvent) {
      return new Style(this.color, this.bold, clickEvent, this.hoverEvent);
   }

   public Style withHoverEvent(HoverEvent hoverEvent) {
      return new Style(this.color, this.bold, this.clickEvent, hoverEvent);
   }
}
