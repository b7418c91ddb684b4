package com.cyrarix.tl.ai.core.observe;

import com.cyrarix.basic.Logger;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Decouples the loop thread of an agent run from its observers.
 *
 * <p>
 * The queue lets the loop thread hand the event to the observers and continue.
 * </p>
 *
 * <p>
 * One thread delivers the observations to the observers in the order they arrive.
 * </p>
 *
 * <p>
 * It is bounded and samples its losses. An observation reaching a full queue is dropped and counted,
 * never causing the loop thread to wait. The first drop and every 1000th are logged.
 * </p>
 */
public final class ObserverQueue {

	/**
	 * At most 10,000 deliveries wait at once. Beyond that the rejection handler drops them instead
	 * of blocking the loop thread.
	 */
	private static final int CAPACITY = 10_000;

	private final String _name;

	private final ThreadPoolExecutor _executor;

	private final AtomicLong _dropped = new AtomicLong();

	/**
	 * Creates a queue with a draining thread of its own.
	 *
	 * @param name
	 *        names the queue in log messages.
	 */
	public ObserverQueue(String name) {
		_name = name;
		// With one core thread and one maximum thread, delivery order matches submission order.
		// The keep-alive of 0 is irrelevant because the core thread never times out.
		_executor = new ThreadPoolExecutor(
			1, 1,
			0, TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<>(CAPACITY),
			job -> {
				Thread thread = new Thread(job, name);
				// As a daemon thread, an unclosed queue does not keep the JVM alive, and queued
				// observations may be lost on exit.
				thread.setDaemon(true);
				return thread;
			},
			(job, executor) -> onDrop());
	}

	/**
	 * Gives the observers one observation to process.
	 *
	 * <p>
	 * A failing observer is logged and does not stop the others.
	 * </p>
	 */
	public <T> void deliver(List<T> observers, Consumer<T> observation) {
		_executor.execute(() -> {
			for (T observer : observers) {
				try {
					observation.accept(observer);
				} catch (RuntimeException | LinkageError ex) {
					Logger.error("Observer " + observer.getClass().getName() + " of " + _name + " failed: "
						+ ex.getMessage(), ex, ObserverQueue.class);
				}
			}
		});
	}

	private void onDrop() {
		long dropped = _dropped.incrementAndGet();
		// Sampling logs drops 1, 1000, 2000 and so on, so 2500 drops produce three warnings.
		if (dropped == 1 || dropped % 1000 == 0) {
			Logger.warn("The observers of " + _name + " do not keep up; " + dropped
				+ " observations were dropped so far.", ObserverQueue.class);
		}
	}

	/**
	 * Stops the draining thread. Observations already queued are still delivered.
	 */
	public void close() {
		_executor.shutdown();
	}
}
