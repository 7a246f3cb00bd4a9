/*
 * Reads settings from JVM system properties. A region is valid once its description property is
 * set, whatever the pool name; the web-node flag is true only for "true" in any case.
 */
package kd.bos.unifiedthreadpool.utils;

public class ConfigReader {
  public static boolean isWebNode() {
    return Boolean.getBoolean("unifiedthreadpool.webnode");
  }

  public static boolean validate(String region, String threadPoolName) {
    return getRegionDes(region) != null;
  }

  public static String getRegionDes(String region) {
    return System.getProperty("unifiedthreadpool.region." + region);
  }
}
