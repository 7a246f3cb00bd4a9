/*
 * Builds or looks up the executor service for a region and pool name. A call first checks the node
 * type, the arguments and whether configuration registers the region/name pair. If
 * ThreadPoolManager already holds a service for the pair, that service is returned. Otherwise the
 * strategy is stamped with region and name and validated, a ThreadPoolExecutor is built from it
 * and wrapped, and the wrapper is registered so later calls with the same pair get it back.
 */
package kd.bos.unifiedthreadpool.api;

import kd.bos.unifiedthreadpool.exception.PoolErrorCode;
import kd.bos.unifiedthreadpool.exception.ThreadPoolCreateException;
import kd.bos.unifiedthreadpool.exception.UnifiedThreadPoolException;
import kd.bos.unifiedthreadpool.helper.ThreadPoolManager;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutorWrap;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;
import kd.bos.unifiedthreadpool.utils.AssertWithLog;
import kd.bos.unifiedthreadpool.utils.ConfigReader;
import kd.sdk.annotation.SdkPublic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SdkPublic
public class ThreadPoolFactory {
  private static Logger logger = LoggerFactory.getLogger(ThreadPoolFactory.class);

  public static ThreadExecutorService create(String region, String threadPoolName,
      ThreadPoolStrategy threadPoolStrategy)
      throws UnifiedThreadPoolException {
    // Web nodes get null instead of a pool, so callers that may run on such nodes have to handle a
    // null result.
    if (ConfigReader.isWebNode()) {
      logger.warn("pthreadpools,The web node not need to create PriorityThreadPool.");
      return null;
    }

    AssertWithLog.isNotEmptyWithException(region, "region can't be empty!");
    AssertWithLog
        .isNotEmptyWithException(threadPoolName, "threadPoolName can't be empty!");
    AssertWithLog.isNotNullWithException(threadPoolStrategy, "threadPoolStrategy can't be null!");

    boolean registered = ConfigReader.validate(region, threadPoolName);

    // An unregistered pair is logged and raised as POOL_UNREGISTERED before any pool state is
    // looked at or created.
    if (!registered) {
      String msg = String
          .format("Uthreadpools,The region [%s] of [%s] is unregistered!",
              region, threadPoolName);

      logger.error(msg, "pthreadpools");
      throw new ThreadPoolCreateException(PoolErrorCode.POOL_UNREGISTERED, msg);
    }

    // The lookup comes before the strategy is used, so a repeat call with the same pair ignores
    // the strategy passed in and keeps the first pool's settings.
    if (ThreadPoolManager.exist(region, threadPoolName)) {
      return ThreadPoolManager.getExecutorService(region, threadPoolName);
    }

    // The cast requires a strategy from ThreadPoolStrategyFactory.create; any other
    // ThreadPoolStrategy implementation raises ClassCastException here.
    ThreadPoolStrategyImpl strategy = (ThreadPoolStrategyImpl) threadPoolStrategy;
    strategy.setRegion(region);
    strategy.setPoolName(threadPoolName);

    strategy.validate();

    ThreadPoolExecutor executor = new ThreadPoolExecutor(region, threadPoolName,
        strategy);
    executor.setDescription(ConfigReader.getRegionDes(region));
    // The wrapper, not the raw executor, is what gets registered and returned, so every caller of
    // this factory works through ThreadPoolExecutorWrap.
    ThreadPoolExecutorWrap wrap = ThreadPoolExecutorWrap.wrap(executor);

    ThreadPoolManager.register(region, threadPoolName, wrap);

    return wrap;
  }

}
