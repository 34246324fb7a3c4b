/*
 * Re-delivers a Single's outcome on a given Scheduler. ObserveOnObserver subscribes upstream and
 * passes itself downstream as the Disposable. When a value or error arrives, it stores it in a
 * field and schedules itself, and run forwards the result on the scheduler's thread. Its reference
 * first holds the upstream Disposable and then the scheduled task, so dispose cancels whichever is
 * current.
 */
package reactive.operators;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

import java.util.concurrent.atomic.AtomicReference;

public final class SingleObserveOn<T> extends Single<T> {
    final SingleSource<T> source;
    final Scheduler scheduler;

    public SingleObserveOn(SingleSource<T> source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        source.subscribe(new ObserveOnObserver<T>(observer, scheduler));
    }

    static final class ObserveOnObserver<T> extends AtomicReference<Disposable>
            implements SingleObserver<T>, Disposable, Runnable {
        private static final long serialVersionUID = 3528003840217436037L;

        final SingleObserver<? super T> downstream;

        final Scheduler scheduler;

        /**
         * Both fields are written before the task is scheduled and read only in run.
         */
        T value;
        Throwable error;

        ObserveOnObserver(SingleObserver<? super T> actual, Scheduler scheduler) {
            this.downstream = actual;
            this.scheduler = scheduler;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // setOnce rejects a second upstream, so downstream's onSubscribe fires at most once.
            if (DisposableHelper.setOnce(this, d)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T value) {
            this.value = value;
            // replace swaps in the task without disposing the upstream, which has already
            // finished. If the observer was disposed, the task is disposed instead.
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void onError(Throwable e) {
            error = e;
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void run() {
            // An error takes precedence. Otherwise the stored value is sent.
            Throwable ex = error;
            if (ex != null) {
                downstream.onError(ex);
            } else {
                downstream.onSuccess(value);
            }
        }
    }
}
