/*
 * Stand-in for Brigadier's literal builder (Brigadier is not served): one word of a command, the
 * words that may follow it, and what runs when the input ends on it. The dispatcher walks these
 * builders directly instead of a separate node tree.
 */
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.brigadier.Command;

public class LiteralArgumentBuilder<S> {
   private final String literal;
   private final List<LiteralArgumentBuilder<S>> arguments = new ArrayList<>();
   private Command<S> command;

   private LiteralArgumentBuilder(String literal) {
      this.literal = literal;
   }

   public static <S> LiteralArgumentBuilder<S> literal(String name) {
      return new LiteralArgumentBuilder<>(name);
   }

   public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> argument) {
      this.arguments.add(argument);
      return this;
   }

   public LiteralArgumentBuilder<S> executes(Command<S> command) {
      this.command = command;
      return this;
   }

   public String getLiteral() {
      return this.literal;
   }

   public List<LiteralArgumentBuilder<S>> getArguments() {
      return Collections.unmodifiableList(this.arguments);
   }

   public Command<S> getCommand() {
      return this.command;
   }
}
