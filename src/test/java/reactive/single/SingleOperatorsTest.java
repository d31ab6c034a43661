/*
 * Tests hand-built Single operators wired into one chain, in which a success consumer parses the
 * value and an error consumer logs failures. A fallback Single then replaces any error, and the
 * result comes out as a Flowable that waits for demand. The lists parsed and errors record what
 * the consumers saw, and JUnit builds a new instance for each test, so both start empty. Other
 * tests check that a throwing consumer or a null fallback gives a CompositeException, and that
 * disposing or cancelling reaches the upstream.
 */
package reactive.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.SingleSubject;
import io.reactivex.subscribers.TestSubscriber;

public class SingleOperatorsTest {

    /**
     * Filled by the success consumer in chain; it stays empty when parseInt throws, because add is
     * never reached.
     */
    private final List<Integer> parsed = new ArrayList<>();
    /**
     * Filled by the error consumer in chain, including an error thrown by the success consumer.
     */
    private final List<Throwable> errors = new ArrayList<>();

    /** Parses the text on success, logs an error, falls back to "0", and hands the result out as a Flowable. */
    private SingleToFlowable<String> chain(String text) {
        // The wrapping order matters: doOnError wraps doOnSuccess, so a throw in the success
        // consumer reaches errors, and the resume wraps both, so the fallback comes only after
        // logging.
        Single<String> checked = new SingleDoOnSuccess<>(new SingleJust<>(text),
                s -> parsed.add(Integer.parseInt(s)));
        Single<String> logged = new SingleDoOnError<>(checked, errors::add);
        return new SingleToFlowable<>(new SingleResumeNext<>(logged, e -> new SingleJust<>("0")));
    }

    @Test
    public void valueWaitsForDemandThenPassesThrough() {
        // The initial request of 0 means nothing may be emitted until request is called below.
        TestSubscriber<String> ts = new TestSubscriber<>(0L);
        chain("42").subscribe(ts);

        // The value is held until downstream requests it.
        ts.assertNoValues();
        ts.request(1);
        ts.assertResult("42");
        assertEquals(Collections.singletonList(42), parsed);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void failingSuccessConsumerTurnsIntoErrorAndFallback() {
        // test() subscribes with an unbounded request, so the value is delivered without an
        // explicit request.
        TestSubscriber<String> ts = chain("x").test();

        // "x" does not parse: the value is not delivered, the error is seen by doOnError, and the
        // fallback's value arrives instead.
        ts.assertResult("0");
        assertTrue(parsed.isEmpty());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof NumberFormatException);
    }

    @Test
    public void throwingErrorConsumerAndNullFallbackReportBothErrors() {
        IllegalStateException original = new IllegalStateException("original");

        TestObserver<Object> onError = new SingleDoOnError<>(Single.error(original), e -> {
            throw new IllegalArgumentException("consumer");
        }).test();
        onError.assertError(CompositeException.class);
        List<Throwable> both = ((CompositeException) onError.errors().get(0)).getExceptions();
        // The composite keeps the upstream error first and the consumer's exception second.
        assertEquals(original, both.get(0));
        assertTrue(both.get(1) instanceof IllegalArgumentException);

        TestObserver<Object> resume = new SingleResumeNext<Object>(Single.error(original),
                e -> (SingleSource<Object>) null).test();
        resume.assertError(CompositeException.class);
        both = ((CompositeException) resume.errors().get(0)).getExceptions();
        assertEquals(original, both.get(0));
        assertTrue(both.get(1) instanceof NullPointerException);
    }

    @Test
    public void disposingReachesTheFallbackAndCancellingTheSingle() {
        SingleSubject<String> fallback = SingleSubject.create();
        TestObserver<String> to = new SingleResumeNext<String>(Single.error(new Exception()),
                e -> fallback).test();
        // After the error, SingleResumeNext has subscribed to the fallback, so disposing the
        // TestObserver must unsubscribe from it.
        assertTrue(fallback.hasObservers());
        to.dispose();
        assertFalse(fallback.hasObservers());

        SingleSubject<String> source = SingleSubject.create();
        TestSubscriber<String> ts = new SingleToFlowable<>(source).test();
        assertTrue(source.hasObservers());
        ts.cancel();
        assertFalse(source.hasObservers());
        // A success arriving after the cancel must not reach the subscriber; assertEmpty allows
        // only the subscription.
        source.onSuccess("late");
        ts.assertEmpty();
    }
}
