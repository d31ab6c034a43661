package app.disposable;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;

public final class Disposables
{

	/**
	 * Constructs a Disposable instance that does nothing when its dispose is called.
	 *
	 * @return the new Disposable instance
	 */
	public static Disposable empty()
	{
		return fromRunnable(Functions.EMPTY_RUNNABLE);
	}

	/**
	 * Constructs a Disposable instance by wrapping the given non-null Runnable and calling it once
	 * the dispose method is invoked.
	 *
	 * @param run the Runnable instance to wrap (not null)
	 * @return the new Disposable instance
	 */
	public static Disposable fromRunnable(Runnable run)
	{
		ObjectHelper.requireNonNull(run, "run is null");
		return new RunnableDisposable(run);
	}

	/**
	 * Returns the shared Disposable instance.
	 *
	 * @return the shared Disposable instance.
	 */
	public static Disposable disposed()
	{
		return EmptyDisposable.INSTANCE;
	}
}
