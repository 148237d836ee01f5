/*
 * Stand-in for Fabric's event (Fabric is not served): it keeps the callbacks registered on it, and
 * its invoker calls all of them in registration order.
 */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
   private final List<T> callbacks = new CopyOnWriteArrayList<>();
   private final T invoker;

   // combine turns the live callback list into one callback that calls each of them.
   public Event(Function<List<T>, T> combine) {
      this.invoker = combine.apply(this.callbacks);
   }

   public void register(T callback) {
      this.callbacks.add(callback);
   }

   public T invoker() {
      return this.invoker;
   }
}
