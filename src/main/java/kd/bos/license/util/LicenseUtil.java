/*
 * License settings shared by the caches.
 */
package kd.bos.license.util;

public class LicenseUtil {

	/**
	 * The local caches' timeout in seconds, from the setting license.localcache.timeout (a system
	 * property), one hour by default.
	 */
	public static int getLicenseLocalCacheTimeOut() {
		return Integer.getInteger("license.localcache.timeout", 3600);
	}
}
