/*
 * Stand-in for the host platform's CacheFactory: hands out one local memory cache per region and
 * account, created on first request and returned again afterwards, and the distributed cache.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();

	private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

	private DistributedCache distributedCache;

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String accountId, CacheConfigInfo info) {
		return localCaches.computeIfAbsent(region + "/" + accountId, k -> new LocalMemoryCache(info));
	}

	public synchronized DistributedCache getDistributedCache() {
		if (distributedCache == null) {
			distributedCache = new DistributedCache();
		}
		return distributedCache;
	}
}
