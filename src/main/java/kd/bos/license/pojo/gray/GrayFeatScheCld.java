/*
 * A gray-release feature scheme at cloud level, held by LicenseGrayLocalCache as a map value.
 */
package kd.bos.license.pojo.gray;

public class GrayFeatScheCld {
}
