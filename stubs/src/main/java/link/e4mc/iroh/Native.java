/*
 * Stand-in for the upstream iroh native loader class. DesktopNatives only looks it up by name to
 * tell whether that loader is present on x86_64, so the class is empty.
 */
package link.e4mc.iroh;

public final class Native {
   private Native() {
   }
}
