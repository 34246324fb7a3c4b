package ag;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** One result handed from a callback thread to a waiting one: a value or a failure. */
public class ResultHolder<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T value;
    private volatile Throwable failure;

    public void set(T value) {
        this.value = value;
        done.countDown();
    }

    public void fail(Throwable failure) {
        this.failure = failure;
        done.countDown();
    }

    /** The value, or null when none came within the time; a failure is thrown. */
    public T await(int millis) throws Throwable {
        if (!done.await(millis, TimeUnit.MILLISECONDS)) return null;
        if (failure != null) throw failure;
        return value;
    }
}
