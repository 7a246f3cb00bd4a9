/*
 * Fluent configuration for a pool: thread counts, idle minutes, rejection handler and the task
 * types to register; each setter returns the strategy so calls can be chained before validate.
 */
package kd.bos.unifiedthreadpool.api;

import java.util.List;

import kd.bos.unifiedthreadpool.tasktype.TaskType;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ThreadPoolStrategy {

  ThreadPoolStrategy setMinThreadNum(int minThreadNum);

  ThreadPoolStrategy setMaxThreadNum(int maxThreadNum);

  ThreadPoolStrategy setOverflowThreadNum(int overflowThreadNum);

  ThreadPoolStrategy setThreadIdeMinutes(long idleMinutes);

  ThreadPoolStrategy setRejectedExecutionHandler(PoolRejectedExecutionHandler handler);

  ThreadPoolStrategy register(List<TaskType> taskTypes);

  ThreadPoolStrategy register(TaskType taskType);

  boolean validate();

}
