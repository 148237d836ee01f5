/*
 * Facts about the host game that do not depend on the mod loader: whether this is the game's
 * client, and the config folder, which sits in the game directory (the process's working
 * directory).
 */
package link.e4all;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class Agnos {
   private Agnos() {
   }

   public static boolean isClient() {
      try {
         // Not initialised: only whether the client class is there matters.
         Class.forName("net.minecraft.client.Minecraft", false, Agnos.class.getClassLoader());
         return true;
      } catch (ClassNotFoundException | LinkageError absent) {
         return false;
      }
   }

   public static Path configDir() {
      return Paths.get("config").toAbsolutePath();
   }
}
