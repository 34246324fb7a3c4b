/*
 * Runs its Runnable on the first dispose only. ReferenceDisposable swaps the stored value to null
 * atomically, so later or concurrent dispose calls do nothing.
 */
package app.rx.disposable;

import androidx.annotation.NonNull;

/** 回收时运行 Runnable
 */
final class RunnableDisposable extends ReferenceDisposable<Runnable> {
    private static final long serialVersionUID = -8219729196779211169L;

    RunnableDisposable(@NonNull Runnable value) {
        super(value);
    }

    @Override
    protected void onDispose(@NonNull Runnable value) {
        value.run();
    }

    @Override
    public String toString() {
        // After dispose, get() is null, so the text reads "disposed=true, null".
        return "RunnableDisposable(disposed=" + isDisposed() + ", " + get() + ")";
    }
}
