/*
 * Stand-in for Brigadier's command context (Brigadier is not served): who runs the command.
 */
package com.mojang.brigadier.context;

public class CommandContext<S> {
   private final S source;

   public CommandContext(S source) {
      this.source = source;
   }

   public S getSource() {
      return this.source;
   }
}
