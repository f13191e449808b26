/*
 * Completes a SessionEvents event with a list result and afterwards cancels the scheduled future
 * it was given at construction.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * Hands the list result (or an empty list on failure) to the event and cancels the scheduled future.
 */
public final class ListFutureCallback implements AsyncCallback {

   public final boolean ignoreNulls;
   public final SessionEvents.Event event;
   public final ScheduledFuture future;

   @Override
   public final void onFailure(final Throwable t) {
      // The event still completes on failure, with an empty list, so this callback does not leave
      // it pending.
      this.event.complete(Collections.unmodifiableList(Collections.emptyList()));
      // The future is cancelled only after the event is completed, and interruption is allowed.
      this.future.cancel(true);
   }

   @Override
   public final void onSuccess(final Object result) {
      // The result is copied, so removing nulls does not touch the caller's list, and it must be a
      // List or a ClassCastException is thrown. Removing the singleton null drops every null, so
      // [a, null, b, null] becomes [a, b].
      List<?> items = new ArrayList<>((List<?>) result);
      if (this.ignoreNulls) {
         items.removeAll(Collections.singleton(null));
      }
      this.event.complete(items);
      this.future.cancel(true);
   }

   public ListFutureCallback(final boolean ignoreNulls,
                             final SessionEvents.Event event,
                             final ScheduledFuture future) {
      this.ignoreNulls = ignoreNulls;
      this.event = event;
      this.future = future;
   }
}
