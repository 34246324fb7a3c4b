/*
 * Extends RxJava's Disposable under this package and adds two factories. empty() returns RxJava's
 * shared EmptyDisposable, and fromRunnable wraps a Runnable so that it runs on the first dispose.
 */
package app.rx.disposable;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.internal.disposables.EmptyDisposable;

import java.util.Objects;

public interface Disposable extends io.reactivex.rxjava3.disposables.Disposable {

    void dispose();

    static io.reactivex.rxjava3.disposables.Disposable empty() {
        return EmptyDisposable.INSTANCE;
    }

    /**
     * A null Runnable fails here with a NullPointerException rather than later, at dispose time.
     */
    static Disposable fromRunnable(@NonNull Runnable run) {
        Objects.requireNonNull(run, "run is null");
        return new RunnableDisposable(run);
    }

}
