/*
 * Packs one Loader.load call and its four arguments into a Callable so the load can run later, for
 * example on an executor. call() returns whatever Loader.load returns.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.Callable;

public final class ContextCallable implements Callable<Object> {

   public final String name;
   public final Context context;
   public final Options2 options;
   public final int flags;

   @Override
   public final Object call() {
      return Loader.load(this.name, this.context, this.options, this.flags);
   }

   public ContextCallable(final String name,
                          final Context context,
                          final Options2 options,
                          final int flags) {
      this.name = name;
      this.context = context;
      this.options = options;
      this.flags = flags;
   }
}
