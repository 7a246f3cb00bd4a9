/*
 * Contract for running work under a named task type with the caller's request and operation
 * contexts, either without a result through execute or with a Future through submit, plus the
 * calls that add, remove, look up and list the task types the service knows.
 */
package kd.bos.unifiedthreadpool.api;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.tasktype.TaskType;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ThreadExecutorService {

  void execute(Runnable r, String taskType, RequestContext requestContext,
      OperationContext operationContext);

  <T> Future<T> submit(Callable<T> c, String taskType, RequestContext requestContext,
      OperationContext operationContext);

  void addTaskType(TaskType taskType);

  void removeTaskType(String taskTypeName);

  TaskType getTaskType(String taskTypeName);

  List<TaskType> getAllTaskType();

}
