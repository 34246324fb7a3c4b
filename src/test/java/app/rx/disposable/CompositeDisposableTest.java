/*
 * Checks that disposing a CompositeDisposable disposes each member exactly once, and that a member
 * added afterwards is refused and disposed on the spot.
 */
package app.rx.disposable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CompositeDisposableTest {

    @Test
    public void disposesEveryMemberOnceAndLateAdditionsAtOnce() {
        AtomicInteger runs = new AtomicInteger();
        CompositeDisposable composite = new CompositeDisposable();
        Disposable first = Disposable.fromRunnable(runs::incrementAndGet);
        composite.add(first);
        composite.add(Disposable.fromRunnable(runs::incrementAndGet));
        composite.dispose();
        // Disposing a member a second time does not rerun its action, so the count stays at 2.
        first.dispose();
        assertEquals(2, runs.get());
        assertTrue(composite.isDisposed());
        // add returns false here and still runs the new action, which raises the count to 3.
        assertFalse(composite.add(Disposable.fromRunnable(runs::incrementAndGet)));
        assertEquals(3, runs.get());
    }
}
