/*
 * A gray-release feature, held by LicenseGrayLocalCache as a map value.
 */
package kd.bos.license.pojo.gray;

public class GrayFeature {
}
