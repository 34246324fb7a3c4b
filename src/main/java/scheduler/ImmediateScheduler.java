/*
 * Runs RxJava work on the calling thread instead of a thread pool. Direct scheduling runs a task
 * at once, or blocks the caller for the delay first. Each Worker keeps a priority queue ordered by
 * due time, then by submission order. The caller that finds the worker idle drains that queue,
 * including tasks scheduled from inside running tasks, before it returns. Delayed worker tasks
 * sleep until they are due, and a task still queued can be cancelled through its Disposable.
 */
package scheduler;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.EmptyDisposable;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public final class ImmediateScheduler extends Scheduler {
	/**
	 * Shared instance handed out by getInstance. The scheduler keeps no instance state, and each
	 * worker holds its own queue.
	 */
	private static final ImmediateScheduler INSTANCE = new ImmediateScheduler();

	/**
	 * Constructs an instance of the default {@code ImmediateScheduler}.
	 */
	ImmediateScheduler() {
	}

	/**
	 * Returns a singleton instance of this {@code ImmediateScheduler}.
	 * @return a singleton instance of this {@code ImmediateScheduler}
	 */
	public static ImmediateScheduler getInstance() {
		return INSTANCE;
	}

	@Override
	public Scheduler.Worker createWorker() {
		return new Worker();
	}

	@Override
	public Disposable scheduleDirect(Runnable run) {
		// Runs the task synchronously through the onSchedule hook. Nothing is left to cancel, so
		// the empty disposable is returned.
		RxJavaPlugins.onSchedule(run).run();
		return EmptyDisposable.INSTANCE;
	}

	@Override
	public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
		try {
			// Blocks the caller for the whole delay. If the thread is interrupted, the interrupt
			// flag is restored, the error goes to RxJavaPlugins.onError and the task never runs.
			unit.sleep(delay);
			RxJavaPlugins.onSchedule(run).run();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			RxJavaPlugins.onError(ex);
		}
		return EmptyDisposable.INSTANCE;
	}

	static final class TimedRunnable implements Comparable<TimedRunnable> {
		volatile boolean disposed;
		final Runnable run;
		final long execTime;
		final int sequence;

		TimedRunnable(Runnable run, Long execTime, int sequence) {
			this.run = run;
			this.execTime = execTime;
			this.sequence = sequence;
		}

		@Override
		public int compareTo(TimedRunnable o) {
			int r = Long.compare(execTime, o.execTime);
			if (r == 0) {
				// equal execution times run in the order they were scheduled
				return Integer.compare(sequence, o.sequence);
			}
			return r;
		}
	}

	static final class SleepingRunnable implements Runnable {
		private final Runnable delegate;

		private final Worker worker;

		private final long delayTime;

		SleepingRunnable(Runnable run, Worker w, long delayTime) {
			this.delegate = run;
			this.worker = w;
			this.delayTime = delayTime;
		}

		@Override
		public void run() {
			if (!worker.disposed) {

				long worker_now = worker.now(TimeUnit.MILLISECONDS);

				// delayTime holds the absolute due time in worker milliseconds. For example, a
				// task due at 1100 that is reached at 1030 sleeps 70 ms, while an overdue task
				// runs at once.
				if (delayTime > worker_now) {

					try {
						Thread.sleep(delayTime - worker_now);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						RxJavaPlugins.onError(e);
						return;
					}
				}

				// Disposal is checked again after the sleep, so disposing the worker while this
				// task waits keeps it from running.
				if (!worker.disposed) {
					delegate.run();
				}
			}
		}
	}

	static final class Worker extends Scheduler.Worker {

		final PriorityBlockingQueue<TimedRunnable> queue = new PriorityBlockingQueue<>();

		final AtomicInteger counter = new AtomicInteger();

		/**
		 * Counts enqueue calls the draining thread has not yet accounted for. A nonzero value
		 * means a drain loop is active.
		 */
		private final AtomicInteger wip = new AtomicInteger();

		volatile boolean disposed;

		@Override
		public void dispose() {
			disposed = true;
		}

		@Override
		public boolean isDisposed() {
			return disposed;
		}

		@Override
		public Disposable schedule(Runnable run) {
			return enqueue(run, now(TimeUnit.MILLISECONDS));
		}

		@Override
		public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
			long execTime = now(TimeUnit.MILLISECONDS) + unit.toMillis(delay);
			return enqueue(new SleepingRunnable(run, this, execTime), execTime);
		}

		Disposable enqueue(Runnable run, long execTime) {
			if (disposed) {
				return EmptyDisposable.INSTANCE;
			}

			// The counter gives each task a rising sequence number, so tasks with equal due times
			// keep their submission order.
			TimedRunnable timedRunnable = new TimedRunnable(run, execTime, counter.incrementAndGet());
			queue.add(timedRunnable);

			// Only the caller that moves wip up from 0 becomes the drainer. Any other caller
			// leaves its task queued for that drainer.
			if (wip.getAndIncrement() == 0) {
				int missed = 1;
				for (; ; ) {
					if (disposed) {
						queue.clear();
						return EmptyDisposable.INSTANCE;
					}

					TimedRunnable polled = queue.poll();
					if (polled == null) {
						// When the queue looks empty, the loop subtracts the enqueues it has seen.
						// A nonzero result means tasks arrived in the meantime, so polling
						// resumes.
						missed = wip.addAndGet(-missed);
						if (missed == 0) {
							return EmptyDisposable.INSTANCE;
						}
					} else if (!polled.disposed) {
						polled.run.run();
					}
				}
			}
			// Only callers that did not drain reach this line, because the drainer's own task has
			// already run.
			return Disposable.fromRunnable(new DisposeTask(timedRunnable));
		}

		final class DisposeTask implements Runnable {
			final TimedRunnable timedRunnable;

			DisposeTask(TimedRunnable timedRunnable) {
				this.timedRunnable = timedRunnable;
			}

			@Override
			public void run() {
				// The flag is set before removal, so a task the drainer has already polled is
				// still skipped.
				timedRunnable.disposed = true;
				queue.remove(timedRunnable);
			}
		}
	}
}
