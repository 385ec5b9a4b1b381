/*
 * Holds per-account license control data in a local memory cache. It stores four version strings
 * and four string-to-string config maps, each split into a current and a latest variant, for
 * general control and for app control. Every key is a constant prefix followed by the request's
 * account id, and the cache instance is also fetched by account id, so each call needs a
 * RequestContext. The named version getters and putters each bind one prefix and delegate to
 * getVersion or putVersion. The config methods store and return whole maps directly.
 */
package kd.bos.license.service.cache;

import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LicenseConfigLocalCache {
	
	static Log logger = LogFactory.getLog(LicenseConfigLocalCache.class);

	private static final CacheConfigInfo info = new CacheConfigInfo();

	private static final String REGION = "LicenseConfigLocalCache";

	private static final String VERSION_CURR_LICENSECONFIG = "VERSION_CURR_LICENSECONFIG";
	private static final String VERSION_LATEST_LICENSECONFIG = "VERSION_LATEST_LICENSECONFIG";

	private static final String VERSION_CURR_LICENSEAPPCONFIG = "VERSION_CURR_LICENSEAPPCONFIG";
	private static final String VERSION_LATEST_LICENSEAPPCONFIG = "VERSION_LATEST_LICENSEAPPCONFIG";
		
	private static final String LICENSECONFIG_CURRCTRL = "LICENSECONFIG_CURRCTRL";
	private static final String LICENSECONFIG_LATESTCTRL = "LICENSECONFIG_LATESTCTRL";

	private static final String CURR_APP_CONFIG = "LICENSECONFIG_CURR_APP_CONFIG";
	private static final String LATEST_APP_CONFIG = "LICENSECONFIG_LATEST_APP_CONFIG";

	static {
		// This is configured once at class load, before any cache is obtained: the timeout comes
		// from LicenseUtil and the item cap is 10000.
		info.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut());
		info.setMaxItemSize(10000);
	}

	public static void clear() {
		// Drops every entry of the cache obtained for the current account, so versions and configs
		// of both kinds go together.
		getLocalCache().clear();
	}

	private static LocalMemoryCache getLocalCache() {
		// The cache is requested by region name and account id, and all of them share the one
		// config object.
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(REGION,
				RequestContext.get().getAccountId(), info);
	}

	public static String getCurrCtrlVersion() {
		return getVersion(VERSION_CURR_LICENSECONFIG);
	}

	public static String getLatestCtrlVersion() {
		return getVersion(VERSION_LATEST_LICENSECONFIG);
	}

	public static String getCurrAppCtrlVersion() {
		return getVersion(VERSION_CURR_LICENSEAPPCONFIG);
	}

	public static String getLatestAppCtrlVersion() {
		return getVersion(VERSION_LATEST_LICENSEAPPCONFIG);
	}

	/**
	 * This is public, so any prefix can be passed; for example, VERSION_CURR_LICENSECONFIG with
	 * account id 123 reads the key "VERSION_CURR_LICENSECONFIG123".
	 */
	public static String getVersion(String type)
	{
		// The String cast is unchecked by the compiler and throws ClassCastException if another
		// type was stored under the same key.
		return (String)getLocalCache().get(type + RequestContext.get().getAccountId());
	}

	public static void putCurrCtrlVersion(String version)
	{
		putVersion(VERSION_CURR_LICENSECONFIG, version);
	}

	public static void putLatestCtrlVersion(String version)
	{
		putVersion(VERSION_LATEST_LICENSECONFIG, version);
	}

	public static void putCurrAppCtrlVersion(String version)
	{
		putVersion(VERSION_CURR_LICENSEAPPCONFIG, version);
	}

	public static void putLatestAppCtrlVersion(String version)
	{
		putVersion(VERSION_LATEST_LICENSEAPPCONFIG, version);
	}

	private static void putVersion(String type,String version) {
		// Null versions are skipped, so an existing cached version is never overwritten with null
		// by these methods.
		if(null == version)
		{
			return;
		}
		getLocalCache().put(type + RequestContext.get().getAccountId(), version);
	}

	public static Map<String,String> getCurrCtrlConfig()
	{
		// The Map cast is unchecked, so it verifies only that the entry is a Map and not its key
		// or value types.
		return (Map<String,String>)getLocalCache().get(LICENSECONFIG_CURRCTRL + RequestContext.get().getAccountId());
	}

	public static void putCurrCtrlConfig(Map<String,String> currCtrlConfig)
	{
		// Unlike putVersion, there is no null check here; the map is handed to the cache exactly
		// as given.
		getLocalCache().put(LICENSECONFIG_CURRCTRL + RequestContext.get().getAccountId(), currCtrlConfig);
	}

	public static Map<String,String> getLatestCtrlConfig()
	{
		// This is the same pattern with the LICENSECONFIG_LATESTCTRL prefix, so current and latest
		// control maps never share a key.
		return (Map<String,String>)getLocalCache().get(LICENSECONFIG_LATESTCTRL + RequestContext.get().getAccountId());
	}

	public static void putLatestCtrlConfig(Map<String,String> latestCtrlConfig)
	{
		getLocalCache().put(LICENSECONFIG_LATESTCTRL + RequestContext.get().getAccountId(), latestCtrlConfig);
	}

	public static Map<String,String> getCurrAPPConfig()
	{
		// The app maps use their own prefixes, so they stay separate from the control maps for the
		// same account.
		return (Map<String,String>)getLocalCache().get(CURR_APP_CONFIG + RequestContext.get().getAccountId());
	}

	public static void putCurrAPPConfig(Map<String,String> currAPPConfig)
	{
		getLocalCache().put(CURR_APP_CONFIG + RequestContext.get().getAccountId(), currAPPConfig);
	}

	public static Map<String,String> getLatestAPPConfig()
	{
		return (Map<String,String>)getLocalCache().get(LATEST_APP_CONFIG + RequestContext.get().getAccountId());
	}

	public static void putLatestAPPConfig(Map<String,String> latestAPPConfig)
	{
		getLocalCache().put(LATEST_APP_CONFIG + RequestContext.get().getAccountId(), latestAPPConfig);
	}

}
