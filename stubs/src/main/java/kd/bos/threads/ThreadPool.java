/*
 * Stand-in for the host platform's ThreadPool: runs each task on a pool thread with the given
 * request context set as that thread's current one.
 */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {

	private final ExecutorService executor;

	ThreadPool(ExecutorService executor) {
		this.executor = executor;
	}

	public <T> Future<T> submit(Callable<T> task, RequestContext context) {
		return executor.submit(() -> {
			RequestContext.set(context);
			return task.call();
		});
	}
}
