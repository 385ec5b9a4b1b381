/*
 * Stand-in for the host platform's CacheConfigInfo: the settings of a local memory cache, a
 * timeout in seconds and a cap on the number of items.
 */
package kd.bos.cache;

public class CacheConfigInfo {

	int timeout;

	int maxItemSize;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setMaxItemSize(int maxItemSize) {
		this.maxItemSize = maxItemSize;
	}
}
