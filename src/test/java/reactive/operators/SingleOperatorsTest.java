/*
 * Checks this package's Single operators on RxJava 2. SingleCreate delivers one value, runs the
 * emitter's cancellable, and turns a throw in its source into an error. SingleObserveOn delivers
 * on the scheduler's thread, and SingleResumeNext subscribes to its source on its scheduler.
 * SingleToFlowable holds its value until it is requested.
 */
package reactive.operators;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.TestSubscriber;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class SingleOperatorsTest {

    @Test
    public void createEmitsOnceAndReleasesItsResource() {
        AtomicBoolean released = new AtomicBoolean();
        TestObserver<String> observer = new SingleCreate<String>(emitter -> {
            // The cancellable is set before the first onSuccess, which must end the emitter and
            // run it. The second onSuccess must then be dropped, since assertResult allows exactly
            // one value.
            emitter.setCancellable(() -> released.set(true));
            emitter.onSuccess("first");
            emitter.onSuccess("second");
        }).test();
        observer.assertResult("first");
        assertTrue(released.get());
    }

    @Test
    public void createTurnsAThrowingSourceIntoAnError() {
        new SingleCreate<String>(emitter -> {
            // The throw must reach the observer as onError rather than escape from test().
            throw new IllegalStateException("boom");
        }).test().assertError(IllegalStateException.class);
    }

    @Test
    public void observeOnDeliversOnTheSchedulerThread() throws InterruptedException {
        AtomicReference<Thread> thread = new AtomicReference<>();
        // doOnSuccess sits after the operator, so it records the thread that delivered the value;
        // the await covers the hop to the background thread.
        TestObserver<Integer> observer = new SingleObserveOn<>(Single.just(7), Schedulers.single())
                .doOnSuccess(v -> thread.set(Thread.currentThread())).test();
        observer.await(5, TimeUnit.SECONDS);
        observer.assertResult(7);
        assertNotEquals(Thread.currentThread(), thread.get());
    }

    @Test
    public void resumeNextSubscribesToTheSourceOnTheScheduler() throws InterruptedException {
        AtomicReference<Thread> thread = new AtomicReference<>();
        // The callable records the thread it runs on, which is where the source was subscribed.
        Single<Integer> source = Single.fromCallable(() -> {
            thread.set(Thread.currentThread());
            return 3;
        });
        TestObserver<Integer> observer = new SingleResumeNext<>(source, Schedulers.single()).test();
        observer.await(5, TimeUnit.SECONDS);
        observer.assertResult(3);
        assertNotEquals(Thread.currentThread(), thread.get());
    }

    @Test
    public void toFlowableEmitsTheValueOnlyWhenRequested() {
        // test(0) requests nothing, so the value must wait for request(1). The error case below
        // arrives without any request.
        TestSubscriber<String> subscriber = new SingleToFlowable<>(Single.just("v")).test(0);
        subscriber.assertNoValues();
        subscriber.request(1);
        subscriber.assertResult("v");
        new SingleToFlowable<>(Single.<String>error(new RuntimeException("x"))).test()
                .assertError(RuntimeException.class);
    }
}
