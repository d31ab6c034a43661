package app.disposable;

/**
 * A Disposable that runs its Runnable on the first dispose; later calls find the reference
 * already cleared and do nothing.
 */
final class RunnableDisposable extends ReferenceDisposable<Runnable> {

	private static final long serialVersionUID = -8219729196779211169L;

	RunnableDisposable(Runnable value) {
		super(value);
	}

	@Override
	protected void release(Runnable value) {
		value.run();
	}
}
