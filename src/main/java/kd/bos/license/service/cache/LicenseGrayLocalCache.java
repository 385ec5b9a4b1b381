/*
 * Keeps gray-release license data in a local memory cache region, fetched per request account id.
 * The cached data covers an imported flag, an expiring-soon flag, reminder info, gray features,
 * and maps of feature schemes and label info at cloud, app and business-object level. Keys carry
 * no account suffix; each passes through getLocalKey, which lowercases letter-only names. Each put
 * replaces a whole entry, each get returns it with an unchecked cast, and the removeAll methods
 * drop the related entries of one level together.
 */
package kd.bos.license.service.cache;

import java.util.Locale;
import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.pojo.gray.GrayFeatScheApp;
import kd.bos.license.pojo.gray.GrayFeatScheCld;
import kd.bos.license.pojo.gray.GrayFeatScheObj;
import kd.bos.license.pojo.gray.GrayFeature;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 灰度授权本地缓存
 */
public class LicenseGrayLocalCache {

    static Log logger = LogFactory.getLog(LicenseGrayLocalCache.class);

    private static final CacheConfigInfo info = new CacheConfigInfo();

    /**
     * This is the region under which the cache is requested; the account id passed alongside it
     * keeps accounts apart.
     */
    private static final String REGION = "grayLicense";

    /**
     * Every key constant below is letters only, so getLocalKey stores each one in lower case.
     */
    private static final String licenseGrayIsImport = "licenseGrayIsImport";

    private static final String licenseGrayExpiringSoon = "licenseGrayExpiringSoon";

    private static final String GrayFeatScheCld = "GrayFeatScheCld";

    private static final String GrayCloudLabelInfo = "GrayCloudLabelInfo";

    private static final String GrayFeatScheApp = "GrayFeatScheApp";

    private static final String GrayAppLabelInfo = "GrayAppLabelInfo";

    private static final String GrayFeatScheObj = "GrayFeatScheObj";

    private static final String GrayObjectLabelInfo = "GrayObjectLabelInfo";

    /**
     * This differs from GrayFeatScheApp even after lowercasing ("grayfeatureschemeapp" versus
     * "grayfeatscheapp"), so the two app maps are separate entries.
     */
    private static final String GrayFeatureSchemeApp = "GrayFeatureSchemeApp";

    private static final String GrayFeatureSchemeObj = "GrayFeatureSchemeObj";

    private static final String GrayFeature = "GrayFeature";

    private static final String licenseGrayRemind = "licenseGrayRemind";

    static {
        // This is set at class load, before any getLocalCache call: the timeout comes from
        // LicenseUtil and there is a 10000-item cap.
        info.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut());
        info.setMaxItemSize(10000);
    }

    public static void clear() {
        // Empties the whole region for the current account, including the reminder map, which has
        // no remove method of its own.
        getLocalCache().clear();
    }

    private static String getLocalKey(@NotNull String key) {
        // For example, "GrayFeature" becomes "grayfeature", while an empty key fails the + pattern
        // and is returned unchanged; a null key throws NullPointerException at matches.
        if (!key.matches("[a-zA-Z]+")) {//仅由字母组成的key才转为小写
            return key;
        }
        // Locale.ENGLISH makes the mapping independent of the default locale, so "I" never turns
        // into a dotless i under a Turkish locale.
        return key.toLowerCase(Locale.ENGLISH);
    }

    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(REGION,
                RequestContext.get().getAccountId(), info);
    }

    /**
     * 获取 仅当前是否已导入 灰度 的授权
     */
    public static Boolean isImportedGrayLic() {
        // The return type is boxed, so a caller that unboxes it into a boolean must handle null
        // first.
        return (Boolean) getLocalCache().get(getLocalKey(licenseGrayIsImport));
    }

    /**
     * 仅设置当前是否已导入
     * @param isImported 导入标识
     */
    public static void setImportedGrayLic(boolean isImported) {
        getLocalCache().put(getLocalKey(licenseGrayIsImport), isImported);
    }

    /**
     * 从本地缓存中清除isImportedGray
     * 也就是清除licenseGrayIsImport这个key
     */
    public static void clearImportedGrayLicLocCache() {
        // Only the imported flag is removed; the expiring-soon flag and all scheme maps stay
        // cached.
        getLocalCache().remove(getLocalKey(licenseGrayIsImport));
    }

    /**
     * 获取灰度授权是否快过期
     */
    public static Boolean isGrayLicExpiringSoon() {
        return (Boolean) getLocalCache().get(getLocalKey(licenseGrayExpiringSoon));
    }

    /**
     * 清除灰度授权是否快过期本地缓存
     */
    public static void clearIsGrayLicExpiringSoonLocCache() {
        getLocalCache().remove(getLocalKey(licenseGrayExpiringSoon));
    }

    /**
     *  仅设置灰度授权是否快过期本地缓存
     * @param isExpiring
     */
    public static void setGrayLicExpiringSoon(boolean isExpiring) {
        // The boolean is autoboxed on put, which matches the Boolean cast in
        // isGrayLicExpiringSoon.
        getLocalCache().put(getLocalKey(licenseGrayExpiringSoon), isExpiring);
    }

    //灰度属性map

    /**
     * 获取灰度提醒信息
     * @return Map<String, Object>
     */
    public static Map<String, Object> getLicenseGrayRemind() {
        return (Map<String, Object>) getLocalCache().get(getLocalKey(LicenseGrayLocalCache.licenseGrayRemind));
    }

    /**
     * 放入灰度提醒信息
     * @param licenseGrayRemind
     */
    public static void replaceRemindGrayLic(@NotNull Map<String, Object> licenseGrayRemind) {
        // The class name is needed here because the parameter has the same name and shadows the
        // static key field; a bare licenseGrayRemind would be the map itself.
        getLocalCache().put(getLocalKey(LicenseGrayLocalCache.licenseGrayRemind), licenseGrayRemind);
    }

    // putXxx方法：加载
    // removeXxxx方法：删除操作
    // getXxxx方法：取出操作

    /**
     * 获取cloudId对应灰度实体map
     * @return cloudId -> GrayFeatScheCld
     */
    public static Map<String, GrayFeatScheCld> getGrayFeatScheCld() {
        // The cast only checks that the entry is a Map, so a value of another element type would
        // fail later at the caller.
        return (Map<String, GrayFeatScheCld>) getLocalCache().get(getLocalKey(GrayFeatScheCld));
    }

    /**
     * 置入cloudId对应的灰度实体对象
     * @param cloudId2GrayFeatScheCld  cloudId -> GrayFeatScheCld
     */
    public static void putGrayFeatScheCld(Map<String, GrayFeatScheCld> cloudId2GrayFeatScheCld) {
        // The whole cloud-id map is replaced, so a caller adding one cloud must pass the complete
        // map.
        getLocalCache().put(getLocalKey(GrayFeatScheCld), cloudId2GrayFeatScheCld);
    }

    /**
     * 获取所有灰度云领域的标签map
     * @return Map<String, Map<String, String>>
     */
    public static Map<String, Map<String, String>> getAllGrayCloudLabelInfo() {
        return (Map<String, Map<String, String>>) getLocalCache().get(getLocalKey(GrayCloudLabelInfo));
    }

    /**
     * 放入所有灰度云领域的标签map
     * @param cloud2GrayCloudLabelInfo Map<String, Map<String, String>>
     */
    public static void putAllGrayCloudLabelInfo(Map<String, Map<String, String>> cloud2GrayCloudLabelInfo) {
        getLocalCache().put(getLocalKey(GrayCloudLabelInfo), cloud2GrayCloudLabelInfo);
    }


    /**
     * 删除所有的云领域相关key
     * 包括：
     * 1.GrayFeatScheCld
     * 2.GrayCloudLabelInfo
     */
    public static void removeAllGrayCloudInfo() {
        // Both cloud-level entries are removed together, so neither the scheme map nor the label
        // map remains without the other.
        getLocalCache().remove(getLocalKey(GrayFeatScheCld));
        getLocalCache().remove(getLocalKey(GrayCloudLabelInfo));
    }

    /**
     * 获取所有灰度过的应用信息
     * @return  appNumber -> GrayFeatScheApp
     */
    public static Map<String, GrayFeatScheApp> getGrayFeatScheApp() {
        return (Map<String, GrayFeatScheApp>) getLocalCache().get(getLocalKey(GrayFeatScheApp));
    }

    /**
     * 放入所有灰度过的应用信息
     * @param appNumber2GrayFeatScheApp appNumber -> GrayFeatScheApp
     */
    public static void putGrayFeatScheApp(Map<String, GrayFeatScheApp> appNumber2GrayFeatScheApp) {
        // This map is stored apart from the GrayFeatureSchemeApp entry even though both hold
        // GrayFeatScheApp values.
        getLocalCache().put(getLocalKey(GrayFeatScheApp), appNumber2GrayFeatScheApp);
    }

    /*-----
     应用标签本地缓存操作
     ------*/

    /**
     * 获取所有灰度的应用标签信息
     * @return appNumber -> 标签信息
     */
    public static Map<String,Map<String, String>> getAllGrayAppLabelInfo() {
        return (Map<String, Map<String, String>>) getLocalCache().get(getLocalKey(GrayAppLabelInfo));
    }

    /**
     * 放入所有灰度的应用标签信息到本地缓存
     * @param appNumber2GrayAppLabelInfo appNumber -> 标签信息
     */
    public static void putAllGrayAppLabelInfo(Map<String, Map<String, String>> appNumber2GrayAppLabelInfo) {
        getLocalCache().put(getLocalKey(GrayAppLabelInfo), appNumber2GrayAppLabelInfo);

    }

    /**
     * 删除所有灰度应用信息本地缓存
     */
    public static void removeAllGrayAppInfo() {
        // Together with the next two removals, this drops all three app-level maps, including the
        // GrayFeatureSchemeApp entry.
        getLocalCache().remove(getLocalKey(GrayFeatScheApp));
        getLocalCache().remove(getLocalKey(GrayAppLabelInfo));
        getLocalCache().remove(getLocalKey(GrayFeatureSchemeApp));
    }


    // -------下面就是灰度对象的本地缓存

    /**
     * 获取所有灰度过的业务对象配置信息
     */
    public static Map<String, GrayFeatScheObj> getGrayFeatScheObj() {
        return (Map<String, GrayFeatScheObj>) getLocalCache().get(getLocalKey(GrayFeatScheObj));
    }

    /**
     * 放入所有灰度的业务对象配置信息到本地灰度缓存
     * @param obj2GrayFeatScheObj Map<String, GrayFeatScheObj>
     */
    public static void putGrayFeatScheObj(Map<String, GrayFeatScheObj> obj2GrayFeatScheObj) {
        getLocalCache().put(getLocalKey(GrayFeatScheObj), obj2GrayFeatScheObj);
    }

    /*-----
     业务对象标签本地缓存操作
     ------*/

    /**
     * 获取所有灰度的业务对象标签信息
     * @return appNumber -> (objectNumber -> 标签信息)
     */
    public static Map<String,Map<String,Map<String, String>>> getAllGrayObjectLabelInfo() {
        // There are three levels of lookup: app number, then object number, then label map, so
        // reading the labels of object O in app A takes two get calls.
        return (Map<String, Map<String, Map<String, String>>>) getLocalCache().get(getLocalKey(GrayObjectLabelInfo));
    }

    /**
     * 放入所有灰度的业务对象标签信息到本地缓存
     * @param appNumber2ObjectNumber2LabelInfo appNumber -> (objectNumber -> 标签信息)
     */
    public static void putAllGrayObjectLabelInfo(Map<String, Map<String, Map<String, String>>> appNumber2ObjectNumber2LabelInfo) {
        getLocalCache().put(getLocalKey(GrayObjectLabelInfo), appNumber2ObjectNumber2LabelInfo);
    }

    /**
     * 删除所有灰度应用对象信息本地缓存
     */
    public static void removeAllGrayObjectInfo() {
        // Mirrors removeAllGrayAppInfo for objects: the scheme map, the label map and the
        // GrayFeatureSchemeObj entry are dropped together.
        getLocalCache().remove(getLocalKey(GrayFeatScheObj));
        getLocalCache().remove(getLocalKey(GrayObjectLabelInfo));
        getLocalCache().remove(getLocalKey(GrayFeatureSchemeObj));
    }

    public static void putGrayFeature(Map<String, GrayFeature> number2GrayFeature) {
        // Keyed by feature number; any previously cached feature map is replaced whole.
        getLocalCache().put(getLocalKey(GrayFeature), number2GrayFeature);
    }

    public static Map<String, GrayFeature> getGrayFeature() {
        // 从本地内存获取灰度功能点的数据
        return (Map<String, GrayFeature>) getLocalCache().get(getLocalKey(GrayFeature));
    }

    /**
     * 删除所有灰度功能点本地缓存
     */
    public static void removeGrayFeature() {
        // Only the feature map is removed; the scheme and label entries of every level stay
        // cached.
        getLocalCache().remove(getLocalKey(GrayFeature));
    }

    /**
     * 放入所有灰度过的应用信息
     * @param appNumber2GrayFeatureSchemeApp appNumber -> GrayFeatScheApp
     */
    public static void putGrayFeatureSchemeApp(Map<String, GrayFeatScheApp> appNumber2GrayFeatureSchemeApp) {
        // This is stored under its own key, separate from the entry that putGrayFeatScheApp
        // writes, so updating one leaves the other unchanged.
        getLocalCache().put(getLocalKey(GrayFeatureSchemeApp), appNumber2GrayFeatureSchemeApp);
    }

    /**
     * 获取应用方案的灰度信息
     * @return 应用方案信息
     */
    public static Map<String, GrayFeatScheApp> getGrayFeatureSchemeApp() {
        return (Map<String, GrayFeatScheApp>) getLocalCache().get(getLocalKey(GrayFeatureSchemeApp));
    }

    /**
     * 获取业务对象方案的灰度信息
     */
    public static Map<String, GrayFeatScheObj> getGrayFeatureSchemeObj() {
        // This entry has no remove method of its own; removeAllGrayObjectInfo or clear drops it.
        return (Map<String, GrayFeatScheObj>) getLocalCache().get(getLocalKey(GrayFeatureSchemeObj));
    }

    public static void putGrayFeatureSchemeObj(Map<String, GrayFeatScheObj> obj2GrayFeatureSchemeObj) {
        // The whole map under GrayFeatureSchemeObj is replaced, independent of the GrayFeatScheObj
        // entry.
        getLocalCache().put(getLocalKey(GrayFeatureSchemeObj), obj2GrayFeatureSchemeObj);
    }

}
