/*
 * Stand-in for the host platform's distributed lock: a reentrant lock per name, shared within this
 * process. close() releases what lock() took.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	private final ReentrantLock lock;

	private DLock(ReentrantLock lock) {
		this.lock = lock;
	}

	public static DLock createReentrant(String name) {
		return new DLock(LOCKS.computeIfAbsent(name, k -> new ReentrantLock()));
	}

	public void lock() {
		lock.lock();
	}

	@Override
	public void close() {
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}
}
