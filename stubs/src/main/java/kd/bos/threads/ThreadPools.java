/*
 * Stand-in for the host platform's ThreadPools: a pool of at most max daemon threads, which end
 * when idle for a minute; tasks beyond max wait in a queue rather than being refused.
 */
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {

	public static ThreadPool newCachedThreadPool(String name, int core, int max) {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(max, max, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), task -> {
					Thread thread = new Thread(task, name);
					thread.setDaemon(true);
					return thread;
				});
		executor.allowCoreThreadTimeOut(true);
		return new ThreadPool(executor);
	}
}
