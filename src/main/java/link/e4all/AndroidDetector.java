/*
 * Tells whether the game runs on Android: either the runtime says so in its vendor, VM or runtime
 * name (ART still names its VM "Dalvik"), or an Android launcher has set MOD_ANDROID_RUNTIME, as
 * launchers that run a desktop JVM on Android do.
 */
package link.e4all;

import java.util.Locale;

public final class AndroidDetector {
   private AndroidDetector() {
   }

   public static boolean isAndroid() {
      String launcher = System.getenv("MOD_ANDROID_RUNTIME");
      if (launcher != null && !launcher.isBlank()) {
         return true;
      }
      for (String key : new String[] {"java.vendor", "java.vm.name", "java.runtime.name"}) {
         String value = System.getProperty(key, "").toLowerCase(Locale.ROOT);
         if (value.contains("android") || value.contains("dalvik")) {
            return true;
         }
      }
      return false;
   }
}
