/*
 * Builds a Single from a SingleOnSubscribe callback. Each subscription creates a CreateEmitter,
 * gives it to the observer as its Disposable, then runs the callback with it; an exception thrown
 * by the callback is sent to the emitter as an error. The emitter is an AtomicReference whose
 * DISPOSED marker allows only one terminal signal. The first onSuccess or onError swaps the marker
 * in, signals downstream, and disposes any resource registered through setDisposable or
 * setCancellable.
 */
package reactive.operators;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Cancellable;
import io.reactivex.internal.disposables.CancellableDisposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.atomic.AtomicReference;

public final class SingleCreate<T> extends Single<T> {
    final SingleOnSubscribe<T> source;

    public SingleCreate(SingleOnSubscribe<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        CreateEmitter<T> emitter = new CreateEmitter<>(observer);
        // onSubscribe comes first so the observer can dispose before the source runs. Any signal
        // after that is dropped.
        observer.onSubscribe(emitter);
        try {
            source.subscribe(emitter);
        } catch (Throwable ex) {
            // Fatal throwables such as VirtualMachineError are rethrown instead of being
            // delivered.
            io.reactivex.exceptions.Exceptions.throwIfFatal(ex);
            // If the source already signalled before throwing, this error goes to the global
            // RxJavaPlugins handler instead.
            emitter.onError(ex);
        }
    }

    /**
     * The reference holds the resource the source registered. DISPOSED in it means the emitter has
     * terminated or been cancelled.
     */
    static final class CreateEmitter<T>
            extends AtomicReference<Disposable>
            implements SingleEmitter<T>, Disposable {

        private static final long serialVersionUID = -2467358622224974244L;

        final SingleObserver<? super T> downstream;

        CreateEmitter(SingleObserver<? super T> downstream) {
            this.downstream = downstream;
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
        public void onSuccess(T t) {
            // get() avoids an atomic write when the emitter is already disposed. getAndSet then
            // makes exactly one caller win among onSuccess, onError and dispose.
            Disposable d = get();
            if (d != DisposableHelper.DISPOSED) {
                d = getAndSet(DisposableHelper.DISPOSED);
                if (d != DisposableHelper.DISPOSED) {
                    try {
                        // Null is not a valid success value, so it reaches the observer as an
                        // error instead.
                        if (t == null) {
                            downstream.onError(new NullPointerException("onSuccess called with null. Null values are generally not allowed in 2.x operators and sources."));
                        } else {
                            downstream.onSuccess(t);
                        }
                    } finally {
                        // The registered resource is released after delivery, even if the observer
                        // throws. It is null when nothing was registered.
                        if (d != null) {
                            d.dispose();
                        }
                    }
                }
            }
        }

        @Override
        public boolean tryOnError(Throwable t) {
            // A null error is swapped for an exception before the race, so downstream never
            // receives null.
            if (t == null) {
                t = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
            }
            Disposable d = get();
            if (d != DisposableHelper.DISPOSED) {
                d = getAndSet(DisposableHelper.DISPOSED);
                if (d != DisposableHelper.DISPOSED) {
                    try {
                        downstream.onError(t);
                    } finally {
                        if (d != null) {
                            d.dispose();
                        }
                    }
                    // Returns true only for the call that actually delivered. False tells onError
                    // that the signal arrived too late.
                    return true;
                }
            }
            return false;
        }

        @Override
        public void setDisposable(Disposable d) {
            // DisposableHelper.set disposes the resource it replaces. If the emitter is already
            // disposed, it disposes the new one at once.
            DisposableHelper.set(this, d);
        }

        @Override
        public void setCancellable(Cancellable c) {
            // Wrapping the Cancellable means its cancel runs when the emitter is disposed or
            // terminates.
            setDisposable(new CancellableDisposable(c));
        }

        public void onError(Throwable t) {
            if (!tryOnError(t)) {
                // An error that arrives after termination is reported globally rather than lost.
                RxJavaPlugins.onError(t);
            }
        }

        @Override
        public String toString() {
            return String.format("%s{%s}", CreateEmitter.class.getSimpleName(), super.toString());
        }
    }
}
