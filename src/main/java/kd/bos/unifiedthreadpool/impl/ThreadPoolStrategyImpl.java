/*
 * Collects a pool's settings through chained setters and checks them in validate, which either
 * returns true or throws ILLEGAL_STRATEGY. ThreadPoolExecutor reads the settings and task types
 * directly from these package-private fields.
 */
package kd.bos.unifiedthreadpool.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.unifiedthreadpool.api.PoolRejectedExecutionHandler;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategy;
import kd.bos.unifiedthreadpool.exception.*;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

public class ThreadPoolStrategyImpl implements ThreadPoolStrategy {
  /**
   * All counts start at zero, so maxThreadNum must be set before validate passes.
   */
  int minThreadNum;
  int maxThreadNum;
  int overflowThreadNum;
  /**
   * Zero keeps no idle core thread above minThreadNum.
   */
  long idleMinutes;
  /**
   * While null, rejected execute calls throw RejectedExecutionException.
   */
  PoolRejectedExecutionHandler handler;
  /**
   * Read once by the ThreadPoolExecutor constructor; types registered later do not reach a pool
   * already built.
   */
  final List<TaskType> taskTypes = new ArrayList<>();
  private String region;
  private String poolName;

  public static ThreadPoolStrategyImpl build() {
    return new ThreadPoolStrategyImpl();
  }

  public ThreadPoolStrategyImpl setMinThreadNum(int minThreadNum) {
    this.minThreadNum = minThreadNum;

    return this;
  }

  public ThreadPoolStrategyImpl setMaxThreadNum(int maxThreadNum) {
    this.maxThreadNum = maxThreadNum;

    return this;
  }

  public ThreadPoolStrategyImpl setOverflowThreadNum(int overflowThreadNum) {
    this.overflowThreadNum = overflowThreadNum;

    return this;
  }

  public ThreadPoolStrategyImpl setThreadIdeMinutes(long idleMinutes) {
    this.idleMinutes = idleMinutes;

    return this;
  }

  public ThreadPoolStrategyImpl setRejectedExecutionHandler(PoolRejectedExecutionHandler handler) {
    this.handler = handler;

    return this;
  }

  public ThreadPoolStrategyImpl register(List<TaskType> taskTypes) {
    this.taskTypes.addAll(taskTypes);

    return this;
  }

  public ThreadPoolStrategyImpl register(TaskType taskType) {
    taskTypes.add(taskType);

    return this;
  }

  public ThreadPoolStrategyImpl setRegion(String region) {
    this.region = region;

    return this;
  }

  public ThreadPoolStrategyImpl setPoolName(String poolName) {
    this.poolName = poolName;

    return this;
  }

  public boolean validate() {
    // Counting distinct names catches duplicates: two types named t give 1 name against 2 entries.
    long names = taskTypes.stream().map(TaskType::getName).distinct().count();

    // region and poolName appear only in the message.
    if (maxThreadNum < 1 || minThreadNum < 0 || minThreadNum > maxThreadNum
        || overflowThreadNum < 0 || idleMinutes < 0 || names < taskTypes.size()) {
      throw new ThreadPoolCreateException(PoolErrorCode.ILLEGAL_STRATEGY, String.format(
          "Uthreadpools,Illegal strategy of [%s] in [%s]", poolName, region));
    }

    return true;
  }
}
