/*
 * Stand-in for Brigadier's syntax error (Brigadier is not served): the input names no command.
 */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
   public CommandSyntaxException(String message) {
      super(message);
   }
}
