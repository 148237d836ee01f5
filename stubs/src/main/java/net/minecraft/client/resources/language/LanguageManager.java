/*
 * Stand-in for the game's language manager (the game is not served): the code of the language the
 * player picked, "en_us" until setSelected changes it.
 */
package net.minecraft.client.resources.language;

public class LanguageManager {
   private volatile String selected = "en_us";

   public String getSelected() {
      return this.selected;
   }

   public void setSelected(String code) {
      this.selected = code;
   }
}
