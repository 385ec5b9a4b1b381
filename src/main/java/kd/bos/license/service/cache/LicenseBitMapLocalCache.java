/*
 * Caches, per account, a map from group id to RoaringBitmap and a version string in one local
 * memory cache region. Each key is a fixed prefix with the request's account id appended, and the
 * cache is also looked up by that account id, so every call needs a RequestContext. putAllBitMap
 * replaces the stored map, putBitMap merges into a copy of it, and getBitMap reads bitmaps back in
 * the order the ids were asked for.
 */
package kd.bos.license.service.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

import org.roaringbitmap.RoaringBitmap;

public class LicenseBitMapLocalCache {
	
	static Log logger = LogFactory.getLog(LicenseBitMapLocalCache.class);

	private static final CacheConfigInfo info = new CacheConfigInfo();

	private static final String REGION = "LicenseBitMapLocalCache";

	private static final String VERSION_LICENSEBITMAP = "VERSION_LICENSEBITMAP";
	
	private static final String BITMAP = "LICENSE_BITMAP";


	static {
		// The static block runs at class load, so every cache lookup below uses this timeout and
		// the 10000-item cap.
		info.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut());
		info.setMaxItemSize(10000);
	}

	public static void clear() {
		getLocalCache().clear();
	}
	
	private static LocalMemoryCache getLocalCache() {
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(REGION,
				RequestContext.get().getAccountId(), info);
	}
	
	public static String getVersion() {
		return (String)getLocalCache().get(VERSION_LICENSEBITMAP + RequestContext.get().getAccountId());
	}
	
	public static void putVersion(String version) {
		// A null version is ignored, which leaves any version cached earlier in place.
		if(null == version)
        {
            return;
        }
        getLocalCache().put(VERSION_LICENSEBITMAP + RequestContext.get().getAccountId(), version);
	}
	
	public static synchronized void putAllBitMap(Map<String,RoaringBitmap> bitMap) {
		getLocalCache().put(BITMAP + RequestContext.get().getAccountId(), bitMap);
	}
	
	public static synchronized void putBitMap(Map<String,RoaringBitmap> bitMap) {
		// This is a read-modify-write under the class lock: the cached map is copied, merged and
		// stored again, so a reader never sees a map being changed, and for a group id in both
		// maps the incoming bitmap wins.
		Map<String,RoaringBitmap> allBitMap = getAllBitMap();
		if(null == allBitMap) {
			allBitMap = new HashMap<>(16);
		} else {
			allBitMap = new HashMap<>(allBitMap);
		}
		allBitMap.putAll(bitMap);
		putAllBitMap(allBitMap);
	}
	
	public static Map<String,RoaringBitmap> getAllBitMap() {
		return (Map<String,RoaringBitmap>)getLocalCache().get(BITMAP + RequestContext.get().getAccountId());
	}
	
	public static List<RoaringBitmap> getBitMap(List<String> groupIds){
		Map<String,RoaringBitmap> allBitMap = getAllBitMap();
		// When nothing is cached the result is an empty list, not one null per id, so the result
		// size matches groupIds only when a map is present.
		if(CollectionUtils.isEmpty(allBitMap)) {
			return Collections.emptyList();
		}
		List<RoaringBitmap> result = new ArrayList<RoaringBitmap>(groupIds.size());
		for(String groupId : groupIds) {
			// An id missing from the map adds null, which keeps positions aligned: for [a, b] with
			// only a cached, the result is [bitmap of a, null].
			result.add(allBitMap.get(groupId));
		}
		return result;
	}

}
