/*
 * Stand-in for the host platform's distributed cache: plain string entries and hashes of strings
 * kept in a Redis server through Jedis. The server is named by the settings redis.host and
 * redis.port (system properties), localhost:6379 by default.
 */
package kd.bos.cache;

import java.util.Map;

import redis.clients.jedis.RedisClient;

public class DistributedCache {

	private final RedisClient jedis = RedisClient.create(System.getProperty("redis.host", "localhost"),
			Integer.getInteger("redis.port", 6379));

	public String get(String key) {
		return jedis.get(key);
	}

	public void put(String key, String value) {
		jedis.set(key, value);
	}

	/** The whole hash under the key, empty when there is none. */
	public Map<String, String> getAll(String key) {
		return jedis.hgetAll(key);
	}

	public String get(String key, String field) {
		return jedis.hget(key, field);
	}

	public void put(String key, Map<String, String> fields) {
		jedis.hset(key, fields);
	}
}
