/*
 * Stand-in for the game's mutable chat component (the game is not served): a component whose
 * style can be set and to which siblings can be appended.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MutableComponent implements Component {
   private final ComponentContents contents;
   private final List<Component> siblings = new ArrayList<>();
   private Style style = Style.EMPTY;

   MutableComponent(ComponentContents contents) {
      this.contents = contents;
   }

   @Override
   public ComponentContents getContents() {
      return this.contents;
   }

   @Override
   public Style getStyle() {
      return this.style;
   }

   @Override
   public List<Component> getSiblings() {
      return Collections.unmodifiableList(this.siblings);
   }

   // As in the game, the copy is shallow: new sibling list, same sibling components.
   @Override
   public MutableComponent copy() {
      MutableComponent copy = new MutableComponent(this.contents);
      copy.siblings.addAll(this.siblings);
      copy.style = this.style;
      return copy;
   }

   public MutableComponent setStyle(Style style) {
      this.style = style;
      return this;
   }

   public MutableComponent append(Component sibling) {
      this.siblings.add(sibling);
      return this;
   }
}
