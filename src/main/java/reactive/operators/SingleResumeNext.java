/*
 * Subscribes to the fallback Single from a task on the given Scheduler and relays its success or
 * error unchanged. ResumeNextObserver is handed downstream as the Disposable before the task is
 * scheduled. It holds the fallback's subscription in its own reference and the scheduled task in a
 * SequentialDisposable, and dispose cancels both.
 */
package reactive.operators;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.disposables.SequentialDisposable;

import java.util.concurrent.atomic.AtomicReference;

public final class SingleResumeNext<T> extends Single<T> {
    final SingleSource<? extends T> fallback;
    final Scheduler scheduler;

    public SingleResumeNext(SingleSource<? extends T> fallback, Scheduler scheduler) {
        this.fallback = fallback;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        ResumeNextObserver<T> parent = new ResumeNextObserver<>(observer, fallback);
        observer.onSubscribe(parent);
        // If the observer already disposed during onSubscribe, task is disposed, and replace then
        // disposes this new task at once.
        Disposable d = scheduler.scheduleDirect(parent);
        parent.task.replace(d);
    }

    static final class ResumeNextObserver<T> extends AtomicReference<Disposable>
            implements SingleObserver<T>, Disposable, Runnable {
        private static final long serialVersionUID = 7000911171163930287L;

        final SingleObserver<? super T> downstream;

        final SingleSource<? extends T> fallback;

        final SequentialDisposable task;

        ResumeNextObserver(SingleObserver<? super T> observer, SingleSource<? extends T> fallback) {
            this.downstream = observer;
            this.fallback = fallback;
            this.task = new SequentialDisposable();
        }

        @Override
        public void onSubscribe(Disposable d) {
            // If dispose came first, setOnce disposes the fallback's Disposable immediately.
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
            // Both the fallback subscription and the pending scheduled task must be cancelled,
            // because either may still be live.
            task.dispose();
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void onSuccess(T value) {
            downstream.onSuccess(value);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void run() {
            // Runs on the scheduler's thread, so the fallback is subscribed there, with this
            // object as its observer.
            fallback.subscribe(this);
        }
    }
}
