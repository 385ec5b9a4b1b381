/*
 * The shared Redis cache of license data, per account. Each type is a hash of string entries and
 * each version a plain string entry; every key is the type or version key followed by the
 * request's account id, as in the local caches, so each call needs a RequestContext.
 */
package kd.bos.license.service.cache;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributedCache;
import kd.bos.context.RequestContext;

public class LicenseCacheMrg {

	private static final String TYPE_LICENSE_GROUP_CONFIG = "LICENSE_GROUP_CONFIG";
	private static final String LATEST_TYPE_LICENSE_GROUP_CONFIG = "LATEST_LICENSE_GROUP_CONFIG";

	private static final String TYPE_CTRL_GROUP = "LICENSE_CTRL_GROUP";
	private static final String LATEST_TYPE_CTRL_GROUP = "LATEST_LICENSE_CTRL_GROUP";

	private static final String TYPE_CIRCUIT_BREAKER = "LICENSE_CIRCUIT_BREAKER";

	public static String getType4LicenseGroupConfig() {
		return TYPE_LICENSE_GROUP_CONFIG;
	}

	public static String getLatestTypeLicenseGroupConfig() {
		return LATEST_TYPE_LICENSE_GROUP_CONFIG;
	}

	public static String getType4CtrlGroup() {
		return TYPE_CTRL_GROUP;
	}

	public static String getLatestTypeCtrlGroup() {
		return LATEST_TYPE_CTRL_GROUP;
	}

	public static String getLicenseCircuitBreakerType() {
		return TYPE_CIRCUIT_BREAKER;
	}

	/**
	 * The key under which a type's version is kept, the one LicenseConfigUtil.getRedisVersion
	 * reads.
	 */
	public static String getTypeLicenseConfigVersion(String type) {
		return type + "_VERSION";
	}

	private static DistributedCache getRedisCache() {
		return CacheFactory.getCommonCacheFactory().getDistributedCache();
	}

	public static Map<String, String> getCache(String type) {
		return getRedisCache().getAll(type + RequestContext.get().getAccountId());
	}

	public static String getCache(String type, String key) {
		return getRedisCache().get(type + RequestContext.get().getAccountId(), key);
	}

	public static void putCache(String type, String key, String value) {
		putCache(type, Map.of(key, value));
	}

	public static void putCache(String type, Map<String, String> entries) {
		getRedisCache().put(type + RequestContext.get().getAccountId(), entries);
	}

	public static String getVersion(String key) {
		return getRedisCache().get(key + RequestContext.get().getAccountId());
	}

	public static void setVersion(String key, String version) {
		getRedisCache().put(key + RequestContext.get().getAccountId(), version);
	}
}
