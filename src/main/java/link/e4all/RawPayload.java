/*
 * Exposes a payload's raw bytes and channel; tryMarkHandled succeeds by default.
 */
package link.e4all;

public interface RawPayload {
   byte[] data();

   Object channel();

   default boolean tryMarkHandled() {
      return true;
   }
}
