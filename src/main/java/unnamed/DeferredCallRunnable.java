/*
 * Runnable that keeps only the presenter and, when run, reads its view, throwing
 * NullPointerException if that view is null.
 */
package unnamed;

import android.os.Bundle;

public final class DeferredCallRunnable implements Runnable {
	public final Presenter owner;

	public DeferredCallRunnable(Presenter presenter, int n, int i, Bundle bundle) {
		owner = presenter;
	}

	@Override
	public final void run() {
		owner.view.getClass();
	}
}
