/*
 * Checks that ImmediateScheduler's worker runs tasks on the calling thread. A task scheduled from
 * inside another runs only after that one returns, and tasks scheduled after dispose are dropped.
 */
package scheduler;

import static org.junit.Assert.assertEquals;

import io.reactivex.rxjava3.core.Scheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ImmediateSchedulerTest {

    @Test
    public void workerRunsNestedTasksAfterTheCurrentOneOnTheCallingThread() {
        List<String> order = new ArrayList<>();
        Thread caller = Thread.currentThread();
        Scheduler.Worker worker = ImmediateScheduler.getInstance().createWorker();
        worker.schedule(() -> {
            worker.schedule(() -> order.add("inner" + (Thread.currentThread() == caller)));
            // outer is added after the inner schedule call yet comes first in order, so the inner
            // task was queued rather than run inline.
            order.add("outer");
        });
        assertEquals(Arrays.asList("outer", "innertrue"), order);
        worker.dispose();
        worker.schedule(() -> order.add("after dispose"));
        assertEquals(2, order.size());
    }
}
