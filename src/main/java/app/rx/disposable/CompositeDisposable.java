/*
 * Keeps a thread-safe set of Disposables and disposes them all together. The volatile disposed
 * flag gives a lock-free early exit, and a check repeated under synchronized(this) settles races.
 * Once disposed, the container stays disposed: anything added afterwards is disposed at once, and
 * remove or delete return false.
 */
package app.rx.disposable;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.exceptions.CompositeException;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.internal.util.ExceptionHelper;
import io.reactivex.rxjava3.internal.util.OpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CompositeDisposable implements Disposable, DisposableContainer {

    /**
     * Read outside the lock as a fast path and re-checked inside it, so it only ever changes from
     * false to true, under the monitor.
     */
    volatile boolean disposed;

    /**
     * Created lazily on the first add and set to null by dispose, so null means either empty or
     * already disposed.
     */
    OpenHashSet<Disposable> disposables;

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        OpenHashSet<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            set = disposables;
            disposables = null;
        }

        // Members are disposed after the lock is released, so their dispose code never runs while
        // this container's monitor is held.
        disposeAll(set);
    }

    @Override
    public boolean remove(@NonNull Disposable disposable) {
        Objects.requireNonNull(disposable, "disposable is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            OpenHashSet<Disposable> set = disposables;
            // Removal only detaches the member; it is not disposed here.
            if (set == null || !set.remove(disposable)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean delete(@NonNull Disposable disposable) {
        // The member is disposed only if it was actually removed, so a member that was absent or
        // already gone is not disposed a second time.
        if (remove(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    @Override
    public boolean add(@NonNull Disposable disposable) {
        Objects.requireNonNull(disposable, "disposable is null");
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    OpenHashSet<Disposable> set = disposables;
                    if (set == null) {
                        set = new OpenHashSet<>();
                        disposables = set;
                    }
                    set.add(disposable);
                    return true;
                }
            }
        }
        // Reached once the container is disposed; the incoming member is disposed right away so it
        // can't leak.
        disposable.dispose();
        return false;
    }

    @SuppressWarnings("unchecked")
    void disposeAll(OpenHashSet<Disposable> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        // The instanceof check also skips any null entries in keys().
        for (Object o : set.keys()) {
            if (o instanceof Disposable) {
                try {
                    ((Disposable)o).dispose();
                } catch (Throwable ex) {
                    // Fatal errors are rethrown at once; other errors are collected so that every
                    // remaining member still gets disposed.
                    Exceptions.throwIfFatal(ex);
                    if (errors == null) {
                        errors = new ArrayList<>();
                    }
                    errors.add(ex);
                }
            }
        }

        if (errors != null) {
            // A single failure goes through ExceptionHelper.wrapOrThrow; two or more are thrown
            // together as a CompositeException.
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    public boolean isDisposed() {
        return disposed;
    }
}
