/*
 * Stand-in for the game's laid-out text (the game is not served): text in display order, handed to
 * a sink one code point at a time.
 */
package net.minecraft.util;

import java.util.function.IntPredicate;

@FunctionalInterface
public interface FormattedCharSequence {
   // A false answer from the sink stops the walk, and then false is returned.
   boolean accept(IntPredicate sink);
}
