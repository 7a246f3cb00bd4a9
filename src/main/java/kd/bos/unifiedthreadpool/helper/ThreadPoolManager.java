/*
 * Process-wide registry of pools, keyed by region and pool name joined with a slash in a
 * ConcurrentHashMap. register replaces any pool already under that key. Lookups return null for an
 * unknown pair, and exist turns that into a boolean.
 */
package kd.bos.unifiedthreadpool.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.unifiedthreadpool.api.ThreadExecutorService;

public class ThreadPoolManager {
  private static final Map<String, ThreadExecutorService> POOLS = new ConcurrentHashMap<>();

  public static boolean exist(String region, String threadPoolName) {
    return getExecutorService(region, threadPoolName) != null;
  }

  public static ThreadExecutorService getExecutorService(String region, String threadPoolName) {
    return POOLS.get(region + '/' + threadPoolName);
  }

  public static void register(String region, String threadPoolName,
      ThreadExecutorService executorService) {
    POOLS.put(region + '/' + threadPoolName, executorService);
  }
}
