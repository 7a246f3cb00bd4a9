/*
 * Exposes a ThreadPoolExecutor only through ThreadExecutorService by forwarding six operations
 * unchanged. Holders of the wrapper therefore cannot reach getFullTaskType or setDescription.
 * Rejection handlers still receive the inner executor, not the wrapper.
 */
package kd.bos.unifiedthreadpool.impl;

import java.util.List;
import java.util.concurrent.*;

import kd.bos.context.*;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

public class ThreadPoolExecutorWrap implements ThreadExecutorService {
  private final ThreadPoolExecutor executor;

  private ThreadPoolExecutorWrap(ThreadPoolExecutor executor) {
    this.executor = executor;
  }

  /**
   * The only way to build a wrapper; each call makes a new one over the given executor.
   */
  public static ThreadPoolExecutorWrap wrap(ThreadPoolExecutor executor) {
    return new ThreadPoolExecutorWrap(executor);
  }

  public void execute(Runnable r, String taskType, RequestContext requestContext,
      OperationContext operationContext) {
    executor.execute(r, taskType, requestContext, operationContext);
  }

  public <T> Future<T> submit(Callable<T> c, String taskType, RequestContext requestContext,
      OperationContext operationContext) {
    return executor.submit(c, taskType, requestContext, operationContext);
  }

  public void addTaskType(TaskType taskType) {
    executor.addTaskType(taskType);
  }

  public void removeTaskType(String taskTypeName) {
    executor.removeTaskType(taskTypeName);
  }

  public TaskType getTaskType(String taskTypeName) {
    return executor.getTaskType(taskTypeName);
  }

  public List<TaskType> getAllTaskType() {
    return executor.getAllTaskType();
  }
}
