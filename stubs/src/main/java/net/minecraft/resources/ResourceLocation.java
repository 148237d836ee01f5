/*
 * Stand-in for the game's resource id (the game is not served): a namespace and a path, written
 * "namespace:path", equal to any id with the same two parts.
 */
package net.minecraft.resources;

public final class ResourceLocation {
   private final String namespace;
   private final String path;

   private ResourceLocation(String namespace, String path) {
      this.namespace = namespace;
      this.path = path;
   }

   public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
      return new ResourceLocation(namespace, path);
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof ResourceLocation other && this.namespace.equals(other.namespace) && this.path.equals(other.path);
   }

   @Override
   public int hashCode() {
      return 31 * this.namespace.hashCode() + this.path.hashCode();
   }

   @Override
   public String toString() {
      return this.namespace + ":" + this.path;
   }
}
