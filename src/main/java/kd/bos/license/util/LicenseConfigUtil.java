/*
 * Serves license control data through two cache layers, a local cache and a shared Redis cache,
 * each with a current and a latest variant. Every lookup first compares the version read from
 * Redis with the version held locally. On a match the local map is used; on a mismatch the Redis
 * map is copied into the local slot under a distributed lock keyed by account. When both layers
 * are empty, quickReloadLocalCache fills every local slot straight from the database and a
 * background task refills Redis; if the database yields no rows, Redis is reloaded synchronously
 * instead. Two data sets are served: app-level group lists keyed by app id, and control entries
 * keyed by app id joined with object id.
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseConfigLocalCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 许可配置（LicenseConfig）缓存工具
 *
 */
public class LicenseConfigUtil {
    private static final Log logger = LogFactory.getLog(LicenseConfigUtil.class);
    /**
     * Selector passed by the public methods; only LATEST picks the latest slots, and any other
     * value picks the current ones.
     */
    private static final String CURR = "curr";
    private static final String LATEST = "latest";

    /**
     * Pool for the Redis refill tasks submitted by AsynchronousReloadRedisCache, so a caller can
     * answer from the freshly loaded local cache without waiting for Redis.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("LIC_CONFIG_POOL", 0, 1);

    /**
     * Whole app-level map for the current variant, mapping app id to semicolon-joined group ids; a
     * map built by quickReloadLocalCache also holds a DATA_LOADED marker entry beside the real app
     * ids.
     */
    public static Map<String, String> getCurrAppConfig() {
        return getLicenseAppConfig(CURR);
    }

    public static Map<String, String> getLatestAppConfig() {
        return getLicenseAppConfig(LATEST);
    }

    /**
     * Whole control map for the current variant, mapping app id plus object id to entries of the
     * form group_module.
     */
    public static Map<String, String> getCurrLicenseConfig() {
        return getLicenseConfig(CURR);
    }

    /**
     * Single-entry lookup in the current control map; for data loaded from the database the key is
     * an app id followed directly by an object id, and null comes back when no map can be loaded.
     */
    public static String getCurrLicenseConfig(String key) {
        return getLicenseConfig(key, CURR);
    }

    public static Map<String, String> getLatestLicenseConfig() {
        return getLicenseConfig(LATEST);
    }

    public static String getLatestLicenseConfig(String key) {
        return getLicenseConfig(key, LATEST);
    }

    /**
     * Resolves the app-level map for one variant by comparing versions first, then falling back
     * from the local layer to Redis and finally to the database.
     */
    private static Map<String, String> getLicenseAppConfig(String type) {
        boolean isLatestVersion = LATEST.equals(type);
        // The Redis type chosen here names both the cached map and, through getRedisVersion, the
        // version key compared against the local version.
        String redisType = isLatestVersion ? LicenseCacheMrg.getLatestTypeLicenseGroupConfig() : LicenseCacheMrg.getType4LicenseGroupConfig();
        String redisVersion = getRedisVersion(redisType);
        String localCacheVersion = isLatestVersion ? LicenseConfigLocalCache.getLatestAppCtrlVersion() : LicenseConfigLocalCache.getCurrAppCtrlVersion();
        // Matching versions mean the local map is served as is, provided it is not empty.
        if (StringUtils.equals(redisVersion, localCacheVersion)) {
            Map<String, String> licAppConfigLocalCacheMap = isLatestVersion ? LicenseConfigLocalCache.getLatestAPPConfig() : LicenseConfigLocalCache.getCurrAPPConfig();
            if (CollectionUtils.isEmpty(licAppConfigLocalCacheMap)) {
                // Versions match but the local slot is empty, so Redis is tried next and then the
                // database.
                Map<String, String> licCtrlConfigRedisCacheMap = LicenseCacheMrg.getCache(redisType);
                if (CollectionUtils.isEmpty(licCtrlConfigRedisCacheMap)) {
                    // Both layers are empty. A successful database load fills the local slots at
                    // once while Redis is refilled in the background; a failed one (no rows) falls
                    // back to a synchronous Redis reload and returns whatever Redis then holds,
                    // which may still be empty.
                    boolean success = quickReloadLocalCache();
                    if (success) {
                        AsynchronousReloadRedisCache(redisType);
                        return isLatestVersion ? LicenseConfigLocalCache.getLatestAPPConfig() : LicenseConfigLocalCache.getCurrAPPConfig();
                    } else {
                        reloadRedisCache(redisType);
                        return LicenseCacheMrg.getCache(redisType);
                    }
                } else {
                    // Redis data is copied into the local slot without touching the local version,
                    // which already matches.
                    if (isLatestVersion) {
                        LicenseConfigLocalCache.putLatestAPPConfig(licCtrlConfigRedisCacheMap);
                    } else {
                        LicenseConfigLocalCache.putCurrAPPConfig(licCtrlConfigRedisCacheMap);
                    }
                    return licCtrlConfigRedisCacheMap;
                }
            } else {
                return licAppConfigLocalCacheMap;
            }
        } else {
            // Versions differ: Redis is used when it has data; otherwise a non-empty local map is
            // still served even though its version is stale.
            Map<String, String> licCtrlConfigRedisCacheMap = LicenseCacheMrg.getCache(redisType);
            if (CollectionUtils.isEmpty(licCtrlConfigRedisCacheMap)) {
                Map<String, String> licAppConfigLocalCacheMap = isLatestVersion ? LicenseConfigLocalCache.getLatestAPPConfig() : LicenseConfigLocalCache.getCurrAPPConfig();
                if (CollectionUtils.isEmpty(licAppConfigLocalCacheMap)) {
                    //发现版本不相同，Redis和本地缓存均为空，先从数据库快速加载本地缓存，再开启异步任务重新加载Redis数据
                    boolean success = quickReloadLocalCache();
                    if (success) {
                        AsynchronousReloadRedisCache(redisType);
                        return isLatestVersion ? LicenseConfigLocalCache.getLatestAPPConfig() : LicenseConfigLocalCache.getCurrAPPConfig();
                    } else {
                        reloadRedisCache(redisType);
                        return LicenseCacheMrg.getCache(redisType);
                    }
                } else {
                    return licAppConfigLocalCacheMap;
                }

            } else {
                //缓存中最新版本号与redis中最新的不相等，先从redis拉取数据组装到本地缓存，然后再将最新的获取出来给下游
                try (DLock dlock = DLock.createReentrant("reloadLicConfigLocalCache_" + RequestContext.get().getAccountId())) {
                    // The lock name is shared with quickReloadLocalCache, so only one holder per
                    // account rebuilds local slots at a time; versions are read again after
                    // locking because an earlier holder may already have copied the newer data.
                    dlock.lock();
                    //获取redis中，最新的版本号
                    redisVersion = getRedisVersion(redisType);
                    localCacheVersion = isLatestVersion ? LicenseConfigLocalCache.getLatestAppCtrlVersion() : LicenseConfigLocalCache.getCurrAppCtrlVersion();
                    // Copies the Redis map, read again after the version so that it is at least
                    // as new. A missing Redis version is replaced by a freshly generated id,
                    // written to Redis under the key from getTypeLicenseConfigVersion and stored
                    // locally as well.
                    if (!StringUtils.equals(redisVersion, localCacheVersion) || null == redisVersion) {
                        licCtrlConfigRedisCacheMap = LicenseCacheMrg.getCache(redisType);
                        if (isLatestVersion) {
                            LicenseConfigLocalCache.putLatestAPPConfig(licCtrlConfigRedisCacheMap);
                            if (null == redisVersion) {
                                redisVersion = DB.genStringId("");
                                LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(redisType), redisVersion);
                            }
                            LicenseConfigLocalCache.putLatestAppCtrlVersion(redisVersion);
                        } else {
                            LicenseConfigLocalCache.putCurrAPPConfig(licCtrlConfigRedisCacheMap);
                            if (null == redisVersion) {
                                redisVersion = DB.genStringId("");
                                LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(redisType), redisVersion);
                            }
                            LicenseConfigLocalCache.putCurrAppCtrlVersion(redisVersion);
                        }
                    }
                }
                // Read back from the local slot after the lock is released, whether or not this
                // call wrote it.
                return isLatestVersion ? LicenseConfigLocalCache.getLatestAPPConfig() : LicenseConfigLocalCache.getCurrAPPConfig();
            }
        }
    }

    /**
     * Loads both data sets from the database into all local slots, current and latest alike, under
     * the same account lock used for local rebuilds. Returns true without querying when a current
     * control version already exists locally; returns false only when the query reads no rows, in
     * which case nothing is written.
     */
    private static boolean quickReloadLocalCache() {
        boolean isSuccess = true;
        logger.info("LicenseConfigUtil.quickReloadLocalCache start.");
        try (DLock dlock = DLock.createReentrant("reloadLicConfigLocalCache_" + RequestContext.get().getAccountId())) {
            dlock.lock();
            logger.info("LicenseConfigUtil.quickReloadLocalCache get lock.");
            Map<String, String> appConfig = new HashMap<>(16);
            // Both maps carry a DATA_LOADED marker entry beside the real keys;
            // getLicenseConfig(key, type) checks the same key in Redis to decide whether Redis
            // holds a full load.
            appConfig.put("DATA_LOADED", "DATA_LOADED");
            Map<String, String> licConfig = new HashMap<>(16);
            licConfig.put("DATA_LOADED", "DATA_LOADED");
            // Checked after locking: a holder that went first leaves a non-blank version behind,
            // so callers that waited on the lock return true without running a second query.
            String localCacheVersion = LicenseConfigLocalCache.getCurrCtrlVersion();
            if (!StringUtils.isBlank(localCacheVersion)) {
                logger.info("LicenseConfigUtil.quickReloadLocalCache get lock. localCacheVersion " + localCacheVersion);
                return true;
            }
            logger.info("LicenseConfigUtil.quickReloadLocalCache get lock. localCacheVersion "   + localCacheVersion);
            isSuccess = LicenseCache.loadCtrlGroup(appConfig, licConfig);
            if (isSuccess) {
                LicenseConfigLocalCache.putCurrAPPConfig(appConfig);
                LicenseConfigLocalCache.putLatestAPPConfig(appConfig);
                LicenseConfigLocalCache.putCurrCtrlConfig(licConfig);
                LicenseConfigLocalCache.putLatestCtrlConfig(licConfig);
                // One generated id goes into all four local version slots and is not written to
                // Redis, so later calls compare it against whatever version Redis holds.
                String versionTemp = DB.genStringId("111");
                LicenseConfigLocalCache.putCurrAppCtrlVersion(versionTemp);
                LicenseConfigLocalCache.putLatestAppCtrlVersion(versionTemp);
                LicenseConfigLocalCache.putCurrCtrlVersion(versionTemp);
                LicenseConfigLocalCache.putLatestCtrlVersion(versionTemp);
                logger.info("LicenseConfigUtil.quickReloadLocalCache end. versionTemp "   + versionTemp);
            }
        }
        return isSuccess;
    }

    private static void AsynchronousReloadRedisCache(String type) {
        // Skips the refill while the ctrl circuit breaker is set. The request context goes to the
        // pool along with the task so the task can read the account id for its lock.
        if (LicenseCache.isCircuitBreaker("ctrl")) {
            logger.warn("License Ctrl isCircuitBreaker. return; ");
            return;
        }
        logger.info("LicenseConfigUtil.AsynchronousReloadRedisCache start.");
        THREAD_POOL.submit(reloadCtrlTask(type), RequestContext.get());
    }

    /**
     * Synchronous counterpart of reloadCtrlTask, using the same lock name so the two never reload
     * at once for one account. Under the lock it reloads only when the version or the DATA_LOADED
     * marker is still blank and the breaker is off, so a caller that queued behind a finished
     * reload does nothing.
     */
    private static void reloadRedisCache(String type) {
        try {
            // 获取分布式锁
            try (DLock dlock = DLock.createReentrant("LicenseGroupConfig_" + RequestContext.get().getAccountId())) {
                dlock.lock();
                String redisVersion = getRedisVersion(type);
                String dataLoaded = LicenseCacheMrg.getCache(type, "DATA_LOADED");
                if ((StringUtils.isBlank(redisVersion) || StringUtils.isBlank(dataLoaded)) && !LicenseCache.isCircuitBreaker("ctrl")) {
                    LicenseCache.reloadCtrlGroup();
                }
            }
        } catch (Exception e) {
            // Any failure is logged, recorded as an application log entry, and marked by writing
            // "true" under ctrl in the circuit-breaker cache; the exception is not rethrown, and
            // the caller then reads Redis as it stands.
            logger.error("reloadLicCtrlRedisCache error.", e);
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("83bfebc8000037ac");
            appLogInfo.setBizObjID("lic_license");
            appLogInfo.setOpDescription(ResManager.loadKDString("加载许可控制清单出错，详情请查看monitor日志，关键字：reloadLicCtrlRedisCache。", "LicenseConfigUtil_0", "bos-license-business"));
            appLogInfo.setOpName(ResManager.loadKDString("加载许可控制清单", "LicenseConfigUtil_1", "bos-license-business"));
            LogServiceHelper.addLog(appLogInfo);
            LicenseCacheMrg.putCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "ctrl", "true");
        }

    }


    /**
     * Same decision sequence as getLicenseAppConfig, applied to the control map and its own
     * version slots instead of the app-level ones.
     */
    private static Map<String, String> getLicenseConfig(String type) {
        boolean isLatestVersion = LATEST.equals(type);
        // Control data uses its own Redis types and version keys, separate from the app-level
        // group config.
        String redisType = isLatestVersion ? LicenseCacheMrg.getLatestTypeCtrlGroup() : LicenseCacheMrg.getType4CtrlGroup();
        String redisVersion = getRedisVersion(redisType);
        String localCacheVersion = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlVersion() : LicenseConfigLocalCache.getCurrCtrlVersion();
        if (StringUtils.equals(redisVersion, localCacheVersion)) {
            Map<String, String> licCtrlConfigLocalCacheMap = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
            if (CollectionUtils.isEmpty(licCtrlConfigLocalCacheMap)) {
                Map<String, String> licCtrlConfigRedisCacheMap = LicenseCacheMrg.getCache(redisType);
                if (CollectionUtils.isEmpty(licCtrlConfigRedisCacheMap)) {
                    // Both layers are empty: the database path here also fills the app-level
                    // slots, because quickReloadLocalCache writes both data sets together.
                    boolean success = quickReloadLocalCache();
                    if (success) {
                        AsynchronousReloadRedisCache(redisType);
                        return isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
                    } else {
                        reloadRedisCache(redisType);
                        return LicenseCacheMrg.getCache(redisType);
                    }
                } else {
                    if (isLatestVersion) {
                        LicenseConfigLocalCache.putLatestCtrlConfig(licCtrlConfigRedisCacheMap);
                    } else {
                        LicenseConfigLocalCache.putCurrCtrlConfig(licCtrlConfigRedisCacheMap);
                    }
                    // The local control version already matches, so only the map is replaced.
                    return licCtrlConfigRedisCacheMap;
                }
            } else {
                return licCtrlConfigLocalCacheMap;
            }
        } else {
            // Versions differ: a non-empty Redis map wins, and a stale local map is used only when
            // Redis is empty.
            Map<String, String> licCtrlConfigRedisCacheMap = LicenseCacheMrg.getCache(redisType);
            if (CollectionUtils.isEmpty(licCtrlConfigRedisCacheMap)) {
                Map<String, String> licCtrlConfigLocalCacheMap = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
                if (CollectionUtils.isEmpty(licCtrlConfigLocalCacheMap)) {
                    //发现版本不相同，Redis和本地缓存均为空，先从数据库快速加载本地缓存，再开启异步任务重新加载Redis数据
                    boolean success = quickReloadLocalCache();
                    if (success) {
                        AsynchronousReloadRedisCache(redisType);
                        return isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
                    } else {
                        reloadRedisCache(redisType);
                        return LicenseCacheMrg.getCache(redisType);
                    }
                } else {
                    return licCtrlConfigLocalCacheMap;
                }

            } else {
                //缓存中最新版本号与redis中最新的不相等，先从redis拉取数据组装到本地缓存，然后再将最新的获取出来给下游
                try (DLock dlock = DLock.createReentrant("reloadLicConfigLocalCache_" + RequestContext.get().getAccountId())) {
                    // Same lock and re-check as in the app-level method, so concurrent callers
                    // copy the Redis map only once per version change.
                    dlock.lock();
                    //获取redis中，最新的版本号
                    redisVersion = getRedisVersion(redisType);
                    localCacheVersion = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlVersion() : LicenseConfigLocalCache.getCurrCtrlVersion();
                    // As before, the Redis map is read again after the version, and a null Redis
                    // version is replaced with a generated id that is stored both in Redis and
                    // locally.
                    if (!StringUtils.equals(redisVersion, localCacheVersion) || null == redisVersion) {
                        licCtrlConfigRedisCacheMap = LicenseCacheMrg.getCache(redisType);
                        if (isLatestVersion) {
                            LicenseConfigLocalCache.putLatestCtrlConfig(licCtrlConfigRedisCacheMap);
                            if (null == redisVersion) {
                                redisVersion = DB.genStringId("");
                                LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(redisType), redisVersion);
                            }
                            LicenseConfigLocalCache.putLatestCtrlVersion(redisVersion);
                        } else {
                            LicenseConfigLocalCache.putCurrCtrlConfig(licCtrlConfigRedisCacheMap);
                            if (null == redisVersion) {
                                redisVersion = DB.genStringId("");
                                LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(redisType), redisVersion);
                            }
                            LicenseConfigLocalCache.putCurrCtrlVersion(redisVersion);
                        }
                    }
                }
                // Read back from the local slot after the lock, whether or not this call rebuilt
                // it.
                return isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
            }
        }
    }


    /**
     * Single-key variant. Unlike the map methods it decides whether Redis holds data by its
     * DATA_LOADED marker rather than by whether the map is empty, and it answers null whenever the
     * map it chose is empty.
     */
    private static String getLicenseConfig(String key, String type) {
        boolean isLatestVersion = LATEST.equals(type);
        String redisType = isLatestVersion ? LicenseCacheMrg.getLatestTypeCtrlGroup() : LicenseCacheMrg.getType4CtrlGroup();
        String redisVersion = getRedisVersion(redisType);
        String localCacheVersion = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlVersion() : LicenseConfigLocalCache.getCurrCtrlVersion();
        boolean equalsVersion = StringUtils.equals(redisVersion, localCacheVersion);
        // Logs whenever either version is missing or the two differ, to trace cache misses.
        if (null == redisVersion || null == localCacheVersion || !equalsVersion) {
            logger.info("LicenseConfigUtil.getLicenseConfig. redisVersion : " + redisVersion + " localCacheVersion : " + localCacheVersion);
        }
        if (equalsVersion) {
            Map<String, String> licCtrlConfigLocalCacheMap = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
            if (CollectionUtils.isEmpty(licCtrlConfigLocalCacheMap)) {
                //发现版本相同，但本地缓存仍然为空，从Redis或数据库重新加载数据
                logger.info("LicenseConfigUtil.getLicenseConfig. localCache is blank.");
                // Versions match but the local slot is empty; a present marker means Redis holds a
                // full load.
                String load = LicenseCacheMrg.getCache(redisType, "DATA_LOADED");
                if (StringUtils.isBlank(load)) {
                    logger.info("LicenseConfigUtil.getLicenseConfig. redis is blank,quickReloadLocalCache.");
                    boolean success = quickReloadLocalCache();
                    if (success) {
                        logger.info("LicenseConfigUtil.getLicenseConfig. AsynchronousReloadRedisCache.");
                        AsynchronousReloadRedisCache(redisType);
                        Map<String, String> ctrlMap = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
                        logger.info("LicenseConfigUtil.getLicenseConfig. return localCache.");
                        // Null when the map is empty, otherwise the key's value, which is also
                        // null for an unknown key.
                        return CollectionUtils.isEmpty(ctrlMap) ? null : ctrlMap.get(key);
                    } else {
                        logger.info("LicenseConfigUtil.getLicenseConfig. quickReloadLocalCache is fail,reloadRedisCache.");
                        reloadRedisCache(redisType);
                        Map<String, String> ctrlMap = LicenseCacheMrg.getCache(redisType);
                        logger.info("LicenseConfigUtil.getLicenseConfig. return redisCache.");
                        return CollectionUtils.isEmpty(ctrlMap) ? null : ctrlMap.get(key);
                    }
                } else {
                    // Marker present: the local slot is replaced from Redis, and the key is
                    // answered from Redis directly.
                    if (isLatestVersion) {
                        logger.debug("LicenseConfigUtil.getLicenseConfig. replace localCache.");
                        LicenseConfigLocalCache.putLatestCtrlConfig(LicenseCacheMrg.getCache(redisType));
                    } else {
                        logger.debug("LicenseConfigUtil.getLicenseConfig. replace localCache.");
                        LicenseConfigLocalCache.putCurrCtrlConfig(LicenseCacheMrg.getCache(redisType));
                    }
                    logger.debug("LicenseConfigUtil.getLicenseConfig. return redisCache.");
                    return LicenseCacheMrg.getCache(redisType, key);
                }
            } else {
                logger.debug("LicenseConfigUtil.getLicenseConfig. return localCache.");
                // Local map is non-empty here, so this returns the key's value or null for an
                // unknown key.
                return CollectionUtils.isEmpty(licCtrlConfigLocalCacheMap) ? null : licCtrlConfigLocalCacheMap.get(key);
            }
        } else {
            // Versions differ. Without the Redis marker the local map is served if it has data;
            // with the marker present, control falls through to the locked rebuild below.
            String load = LicenseCacheMrg.getCache(redisType, "DATA_LOADED");
            if(StringUtils.isBlank(load)){
                logger.info("LicenseConfigUtil.getLicenseConfig. redisCache is blank.");
                Map<String, String> licCtrlConfigLocalCacheMap = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
                if (CollectionUtils.isEmpty(licCtrlConfigLocalCacheMap)) {
                    logger.info("LicenseConfigUtil.getLicenseConfig. localCache is blank.quickReloadLocalCache");
                    boolean success = quickReloadLocalCache();
                    if (success) {
                        logger.info("LicenseConfigUtil.getLicenseConfig. quickReloadLocalCache. AsynchronousReloadRedisCache");
                        AsynchronousReloadRedisCache(redisType);
                        Map<String, String> ctrlMap = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
                        logger.info("LicenseConfigUtil.getLicenseConfig. return localCache");
                        return CollectionUtils.isEmpty(ctrlMap) ? null : ctrlMap.get(key);
                    } else {
                        logger.info("LicenseConfigUtil.getLicenseConfig. quickReloadLocalCache fail.reloadRedisCache. ");
                        reloadRedisCache(redisType);
                        logger.info("LicenseConfigUtil.getLicenseConfig.return redisCache");
                        return LicenseCacheMrg.getCache(redisType, key);
                    }
                }else{
                    logger.info("LicenseConfigUtil.getLicenseConfig.return localCache");
                    return CollectionUtils.isEmpty(licCtrlConfigLocalCacheMap) ? null : licCtrlConfigLocalCacheMap.get(key);
                }
            }
        }
        // Reached only when versions differ and Redis carries its marker. As in the map methods,
        // the Redis map is read inside the lock, after the version re-check.
        try (DLock dlock = DLock.createReentrant("reloadLicConfigLocalCache_" + RequestContext.get().getAccountId())) {
            dlock.lock();
            //获取redis中，最新的版本号
            logger.info("LicenseConfigUtil.getLicenseConfig,reloadLicConfigLocalCache");
            redisVersion = getRedisVersion(redisType);
            localCacheVersion = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlVersion() : LicenseConfigLocalCache.getCurrCtrlVersion();
            // A null Redis version forces a copy and gets a generated id stored in Redis and
            // locally, as in the map methods.
            if (!StringUtils.equals(redisVersion, localCacheVersion) || null == redisVersion) {
                Map<String, String> ctrlMap = LicenseCacheMrg.getCache(redisType);
                if (isLatestVersion) {
                    LicenseConfigLocalCache.putLatestCtrlConfig(ctrlMap);
                    if (null == redisVersion) {
                        redisVersion = DB.genStringId("");
                        LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(redisType), redisVersion);
                    }
                    LicenseConfigLocalCache.putLatestCtrlVersion(redisVersion);
                } else {
                    LicenseConfigLocalCache.putCurrCtrlConfig(ctrlMap);
                    if (null == redisVersion) {
                        redisVersion = DB.genStringId("");
                        LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(redisType), redisVersion);
                    }
                    LicenseConfigLocalCache.putCurrCtrlVersion(redisVersion);
                }
            }
        }
        logger.info("LicenseConfigUtil.getLicenseConfig. return localCache. redisVersion : " + redisVersion + " localCacheVersion : " + localCacheVersion);
        // Answers from the local slot after the lock, whether or not this call rebuilt it.
        Map<String, String> ctrlMap = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
        return CollectionUtils.isEmpty(ctrlMap) ? null : ctrlMap.get(key);
    }

    /**
     * Background form of reloadRedisCache, with the same lock and re-check, but an exception is
     * only logged: no application log entry or breaker flag is written. The Callable always yields
     * null.
     */
    private static Callable<Map<String, Object>> reloadCtrlTask(String type) {
        return () -> {
            logger.info("LicenseConfigUtil.AsynchronousReloadRedisCache starting.");
            try {
                // 获取分布式锁
                try (DLock dlock = DLock.createReentrant("LicenseGroupConfig_" + RequestContext.get().getAccountId())) {
                    dlock.lock();
                    logger.info("LicenseConfigUtil.AsynchronousReloadRedisCache get lock.");
                    String redisVersion = getRedisVersion(type);
                    String dataLoaded = LicenseCacheMrg.getCache(type, "DATA_LOADED");
                    if ((StringUtils.isBlank(redisVersion) || StringUtils.isBlank(dataLoaded)) && !LicenseCache.isCircuitBreaker("ctrl")) {
                        logger.info("LicenseConfigUtil.AsynchronousReloadRedisCache get lock. redisVersion ： "+ redisVersion+ " dataLoaded : "+dataLoaded);
                        LicenseCache.reloadCtrlGroup();
                    }
                }
            } catch (Exception e) {
                logger.error("LicenseCache.getLicenseGroupCtrl error.", e);
            }
            return null;
        };
    }


    /**
     * 获取Redis中指定类型缓存的版本号
     */
    public static String getRedisVersion(String type) {
        // Version key is the type with "_VERSION" appended; for example, type "T" reads
        // "T_VERSION". Callers treat a null or blank result as not yet loaded.
        return LicenseCacheMrg.getVersion(type + "_VERSION");
    }

}
