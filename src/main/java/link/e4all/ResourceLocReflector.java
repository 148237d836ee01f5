/*
 * Finds game and loader classes by name, so code can use them where present without linking to
 * them, and answers whether a parameter type accepts the game's resource id (under its mapped or
 * its intermediary name).
 */
package link.e4all;

public final class ResourceLocReflector {
   // Looked up once; a class that was not there at the first look will not appear later.
   private static volatile Class<?> resourceIdClass;
   private static volatile boolean resourceIdLooked;

   private ResourceLocReflector() {
   }

   /** The first of the names that loads through the loader, else null. */
   public static Class<?> findClass(ClassLoader loader, String... names) {
      for (String name : names) {
         try {
            // No initialization: a lookup must not run a class's static code.
            return Class.forName(name, false, loader);
         } catch (ClassNotFoundException | LinkageError ignored) {
         }
      }
      return null;
   }

   /** The game's resource id class, or null where the game is absent. */
   public static Class<?> resourceIdClass() {
      if (!resourceIdLooked) {
         resourceIdClass = findClass(ResourceLocReflector.class.getClassLoader(),
            "net.minecraft.resources.ResourceLocation", "net.minecraft.class_2960");
         resourceIdLooked = true;
      }
      return resourceIdClass;
   }

   /** Whether a parameter of type param accepts a resource id. */
   public static boolean isAssignableFrom(Class<?> param) {
      Class<?> id = resourceIdClass();
      return id != null && param.isAssignableFrom(id);
   }
}
