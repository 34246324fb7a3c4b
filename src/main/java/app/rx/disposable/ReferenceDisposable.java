package app.rx.disposable;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/***持有value的Disposable，可以进行回收value的操作
 * @param <T> 持有的对象
 */
abstract class ReferenceDisposable<T> extends AtomicReference<T> implements Disposable {

    private static final long serialVersionUID = 6537757548749041217L;

    /**
     * Constructor that stores the given value object.
     *
     * @param value the value to store non-atomically, not null (verified)
     * @throws NullPointerException if {@code value} is {@code null}
     */
    ReferenceDisposable(@NonNull T value) {
        // A null value is rejected, so a new instance is never already disposed.
        super(Objects.requireNonNull(value, "value is null"));
    }

    /**
     * Called with the contained value once this Disposable has been disposed.
     *
     * @param value the now disposed value, not null
     */
    protected abstract void onDispose(@NonNull T value);

    @Override
    public final void dispose() {
        // The plain read skips the atomic write when already disposed.
        if (get() != null) {
            // getAndSet hands the value to exactly one caller, so onDispose runs at most once
            // under concurrent dispose calls.
            T o = getAndSet(null);
            if (o != null) {
                onDispose(o);
            }
        }
    }

    /**
     * Disposed means the stored value has been cleared to null.
     */
    public final boolean isDisposed() {
        return get() == null;
    }
}
