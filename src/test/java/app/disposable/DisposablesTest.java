/*
 * Checks that a Disposable built from a Runnable reports not disposed at first. The runnable must
 * run on the first dispose only, which an AtomicInteger counts.
 */
package app.disposable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import io.reactivex.disposables.Disposable;

public class DisposablesTest {

    @Test
    public void runnableRunsOnceOnFirstDispose() {
        AtomicInteger released = new AtomicInteger();
        Disposable d = Disposables.fromRunnable(released::incrementAndGet);

        assertFalse(d.isDisposed());
        d.dispose();
        // The second dispose must do nothing, so the count stays at 1 rather than 2.
        d.dispose();
        assertTrue(d.isDisposed());
        assertEquals(1, released.get());
    }
}
