/*
 * Stand-in for the host platform's LocalMemoryCache: an in-process cache that hands on to
 * Caffeine, whose entries expire the configured number of seconds after they are written and
 * which holds at most the configured number of items.
 */
package kd.bos.cache;

import java.time.Duration;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

public class LocalMemoryCache {

	private final Cache<String, Object> cache;

	LocalMemoryCache(CacheConfigInfo info) {
		cache = Caffeine.newBuilder()
				.expireAfterWrite(Duration.ofSeconds(info.timeout))
				.maximumSize(info.maxItemSize)
				.build();
	}

	public Object get(String key) {
		return cache.getIfPresent(key);
	}

	public void put(String key, Object value) {
		cache.put(key, value);
	}

	public void remove(String key) {
		cache.invalidate(key);
	}

	public void clear() {
		cache.invalidateAll();
	}
}
