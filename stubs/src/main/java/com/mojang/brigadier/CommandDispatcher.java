/*
 * Stand-in for Brigadier's dispatcher (Brigadier is not served): registered literal trees, and
 * execute, which matches the input word by word (split on single spaces, case-sensitive) against
 * them and runs the command of the node the input ends on. Literals registered more than once are
 * all tried, so trees from several registrations merge as in Brigadier.
 */
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
   private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

   public void register(LiteralArgumentBuilder<S> command) {
      this.roots.add(command);
   }

   public int execute(String input, S source) throws CommandSyntaxException {
      Command<S> command = find(this.roots, input.split(" ", -1), 0);
      if (command == null) {
         throw new CommandSyntaxException("Unknown or incomplete command: " + input);
      }
      return command.run(new CommandContext<>(source));
   }

   private static <S> Command<S> find(List<LiteralArgumentBuilder<S>> nodes, String[] words, int at) {
      for (LiteralArgumentBuilder<S> node : nodes) {
         if (!node.getLiteral().equals(words[at])) {
            continue;
         }
         Command<S> found = at + 1 == words.length ? node.getCommand() : find(node.getArguments(), words, at + 1);
         if (found != null) {
            return found;
         }
      }
      return null;
   }
}
