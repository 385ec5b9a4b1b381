/*
 * A gray-release feature scheme at business-object level, held by LicenseGrayLocalCache as a map value.
 */
package kd.bos.license.pojo.gray;

public class GrayFeatScheObj {
}
