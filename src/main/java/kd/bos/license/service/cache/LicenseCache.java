/*
 * Loads license control groups from the database: into the local caches through
 * LicenseConfigUtil, and into Redis through reloadCtrlGroup, which also sets each type's version.
 * A circuit breaker per type, kept in Redis, tells when a failed reload should not be tried again.
 */
package kd.bos.license.service.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class LicenseCache {

    /**
     * True when the breaker type holds "true" under the given type, as LicenseConfigUtil writes it
     * after a failed reload.
     */
    public static boolean isCircuitBreaker(String type) {
        return "true".equals(LicenseCacheMrg.getCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), type));
    }

    /**
     * Adds the rows of t_lic_licensegroupctrl to the two maps: app id to group ids, and app id
     * plus object id to group_module entries. Returns false when the table has no rows.
     */
    public static boolean loadCtrlGroup(Map<String, String> appConfig, Map<String, String> licConfig) {
        // Worked example: rows (g1, A, X, m1) and (g2, A, X, m2) give appConfig A = "g1;g2"
        // and licConfig "AX" = "g1_m1;g2_m2". The left join keeps rows without a module, so
        // such a row yields an entry like "g3_null".
        return DB.query(DBRoute.base, "select a.fgroupId groupId,a.fbizappid appId,a.fbizobjectid objectId,b.fnumber moduleNum from t_lic_licensegroupctrl a left join t_lic_module b on a.fmoduleid = b.fid ", rs -> {
            boolean isExist = false;
            while (rs.next()) {
                String groupId = rs.getString("groupId");
                String appId = rs.getString("appId");
                String objectId = rs.getString("objectId");
                String moduleNum = rs.getString("moduleNum");
                appConfig.merge(appId, groupId, (existingValue, additionalValue) -> String.join(";", existingValue, additionalValue));
                licConfig.merge(appId + objectId, groupId + "_" + moduleNum, (existingValue, additionalValue) -> String.join(";", existingValue, additionalValue));
                isExist = true;
            }
            // The handler's result is returned, so an empty table reports failure and
            // LicenseConfigUtil falls back to reloadRedisCache.
            return isExist;
        });
    }

    /**
     * Writes the control groups into Redis for all four types, each with the DATA_LOADED marker,
     * then gives each type a new version. An empty table still gets the marker and versions, so a
     * later lookup does not reload again.
     */
    public static void reloadCtrlGroup() {
        Map<String, String> appConfig = new HashMap<>(16);
        appConfig.put("DATA_LOADED", "DATA_LOADED");
        Map<String, String> licConfig = new HashMap<>(16);
        licConfig.put("DATA_LOADED", "DATA_LOADED");
        loadCtrlGroup(appConfig, licConfig);
        for (String type : List.of(LicenseCacheMrg.getType4LicenseGroupConfig(), LicenseCacheMrg.getLatestTypeLicenseGroupConfig())) {
            LicenseCacheMrg.putCache(type, appConfig);
            LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(type), DB.genStringId(""));
        }
        for (String type : List.of(LicenseCacheMrg.getType4CtrlGroup(), LicenseCacheMrg.getLatestTypeCtrlGroup())) {
            LicenseCacheMrg.putCache(type, licConfig);
            LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(type), DB.genStringId(""));
        }
    }
}
