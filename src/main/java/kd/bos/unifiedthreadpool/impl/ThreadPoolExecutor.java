/*
 * Runs tasks on daemon threads under a pool-wide cap, while each task type keeps its own thread
 * limit, queue and counters. execute wraps the caller's runnable with its type, contexts and
 * creation time. accept then tries, in order, an idle thread, a new thread, the type's queue and
 * an overflow thread, and reject handles refusal. Each worker loops through next, which takes
 * ready tasks first and then queued ones by type priority. The thread counters and the ready deque
 * are touched only under the executor's monitor.
 */
package kd.bos.unifiedthreadpool.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.*;
import java.util.concurrent.*;

import kd.bos.context.*;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.exception.*;
import kd.bos.unifiedthreadpool.tasktype.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolExecutor implements ThreadExecutorService {
  private static Logger logger = LoggerFactory.getLogger(ThreadPoolExecutor.class);

  private final String name;
  private final ThreadPoolStrategyImpl strategy;
  /**
   * A ConcurrentHashMap, because execute and getTaskType read it without the lock.
   */
  private final Map<String, FullTaskType> taskTypes = new ConcurrentHashMap<>();
  // guarded by this
  private int threads;
  /**
   * Core threads inside next looking for work; accept adds to ready only while ready holds fewer
   * tasks than this, so each ready task has a thread to take it.
   */
  private int idle;
  /**
   * Tasks handed straight to waiting threads; accept already counted them active, so next takes
   * them without claim.
   */
  private final ArrayDeque<Task> ready = new ArrayDeque<>();
  /**
   * Live overflow threads, capped by overflowThreadNum.
   */
  private int overflows;
  /**
   * Used only to number thread names, so the first thread of pool execute in region test is
   * test-execute-1.
   */
  private int started;
  private String description;

  public ThreadPoolExecutor(String region, String poolName, ThreadPoolStrategyImpl strategy) {
    this.name = region + "-" + poolName;
    this.strategy = strategy;
    // Types registered on the strategy become live here, with RATE limits resolved against the
    // strategy's maxThreadNum.
    strategy.taskTypes.forEach(this::addTaskType);
  }

  public ThreadPoolExecutor setDescription(String description) {
    this.description = description;

    return this;
  }

  public void execute(Runnable r, String taskType, RequestContext requestContext,
      OperationContext operationContext) {
    Task task = new Task(r, getFullTaskType(taskType), requestContext, operationContext,
        System.currentTimeMillis());

    // reject runs after accept has released the monitor, so a rejection handler never runs while
    // holding it.
    if (!accept(task, task.type)) {
      reject(task);
    }
  }

  /**
   * Example with limit 1, queue 1, pool cap 2 and no overflow: the first task starts a thread, the
   * second waits in the queue and the third is refused.
   */
  private synchronized boolean accept(Task task, FullTaskType type) {
    boolean open = type.isCanRun() && !type.isDeleted();
    boolean free = open && type.getActiveThreadCount() < type.getMaxThreadNum();

    // A waiting core thread is preferred over starting a new one, and notify wakes one of the
    // threads waiting in next.
    if (free && ready.size() < idle) {
      ready.add(task);
      notify();
    } else if (free && threads < strategy.maxThreadNum) {
      threads++;
      start(task, false);
    } else if (type.offer(task)) {
      return true;
    } else if (open && overflows < strategy.overflowThreadNum) {
      overflows++;
      start(task, true);
    } else {
      return false;
    }
    // The task holds a place in its type's limit from hand-off until next releases it after the
    // run.
    type.incrementActiveThreadCount();
    return true;
  }

  /**
   * The FutureTask keeps any exception from the callable and get rethrows it as
   * ExecutionException, so Task.run logs none; on rejection the handler receives the FutureTask.
   */
  public <T> Future<T> submit(Callable<T> c, String taskType, RequestContext requestContext,
      OperationContext operationContext) {
    FutureTask<T> future = new FutureTask<>(c);

    execute(future, taskType, requestContext, operationContext);

    return future;
  }

  /**
   * A RATE type's limit is its share of maxThreadNum, rounded up.
   */
  public void addTaskType(TaskType taskType) {
    FullTaskType type = FullTaskType.newTaskTypeFor(taskType);

    // Float.toString then BigDecimal rounds up the decimal rate: the float nearest 0.3 lies
    // slightly above it, so an exact product with 10 would round to 4 instead of 3.
    if (type.getLimitType() != ThreadLimitedModel.NUMBER) {
      type.setMaxThreadNum(new BigDecimal(Float.toString(type.getMaxThreadRate()))
          .multiply(BigDecimal.valueOf(strategy.maxThreadNum))
          .setScale(0, RoundingMode.CEILING).intValue());
    }
    // An existing type with the same name is kept, and the new one is ignored.
    taskTypes.putIfAbsent(type.getName(), type);
  }

  public void removeTaskType(String taskTypeName) {
    FullTaskType type = getFullTaskType(taskTypeName);
    List<Runnable> queued = new ArrayList<>();

    if (type.isImmutable()) {
      throw new UnifiedThreadPoolException(PoolErrorCode.TASK_TYPE_IMMUTABLE,
          String.format("Uthreadpools,The task type [%s] is immutable!", taskTypeName));
    }
    // Under the monitor, no accept or next can run between marking the type deleted and draining
    // its queue; tasks of this type that are already running finish on the old object.
    synchronized (this) {
      type.delete();
      taskTypes.remove(taskTypeName);
      type.drainTo(queued);
    }
    // Drained tasks were never counted active, so they are only rejected, outside the lock.
    queued.forEach(task -> reject((Task) task));
  }

  /**
   * Returns null for an unknown name, where getFullTaskType throws; the result comes from
   * FullTaskType.convert.
   */
  public TaskType getTaskType(String taskTypeName) {
    FullTaskType type = taskTypes.get(taskTypeName);

    return type == null ? null : FullTaskType.convert(type);
  }

  /**
   * Stream.toList gives an unmodifiable list, in the map's unspecified order.
   */
  public List<TaskType> getAllTaskType() {
    return taskTypes.values().stream().map(FullTaskType::convert).toList();
  }

  /**
   * An unknown name fails here with TASK_TYPE_NOT_FOUND, before execute builds a task or
   * removeTaskType changes anything.
   */
  public FullTaskType getFullTaskType(String taskTypeName) {
    FullTaskType type = taskTypes.get(taskTypeName);

    if (type == null) {
      throw new UnifiedThreadPoolException(PoolErrorCode.TASK_TYPE_NOT_FOUND, String.format(
          "Uthreadpools,No task type [%s] in [%s]", taskTypeName, name));
    }

    return type;
  }

  /**
   * The rejection is counted first, so it is recorded even when there is no handler and the
   * submitter gets RejectedExecutionException.
   */
  private void reject(Task task) {
    task.type.incrementRejectedTotalCount();

    if (strategy.handler == null) {
      throw new RejectedExecutionException(String.format(
          "Uthreadpools,[%s] rejected a task of [%s]", name, task.type.getName()));
    }
    strategy.handler.rejectedExecution(task.runnable, this);
  }

  /**
   * For tasks taken from a type's queue: they start counting against the limit only now, and the
   * time since execute is added to the type's queue-wait total.
   */
  private Task claim(Task task) {
    if (task != null) {
      task.type.incrementActiveThreadCount();
      task.type.setQueueTag();
      task.type.addInQueueTotalMilliTime(System.currentTimeMillis() - task.createdAt);
    }

    return task;
  }

  /**
   * The thread runs its first task, then asks next for more until next returns null; as a daemon
   * thread it does not keep the JVM alive.
   */
  private void start(Task first, boolean overflow) {
    Thread thread = new Thread(() -> {
      for (Task task = first; task != null; task = next(task.type, overflow)) {
        task.run();
      }
    }, name + "-" + ++started);

    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Called after each task, under the monitor; it first frees the finished task's place in its
   * type's limit.
   */
  private synchronized Task next(FullTaskType done, boolean overflow) {
    done.decrementActiveThreadCount();
    // An overflow thread only drains its last task's type queue and never waits; it ends, freeing
    // its slot, once that queue is empty.
    if (overflow) {
      Task task = claim((Task) done.pollTask());

      overflows -= task == null ? 1 : 0;
      return task;
    }
    // With idleMinutes 0, a core thread above minThreadNum exits as soon as it finds no work.
    long end = System.currentTimeMillis() + strategy.idleMinutes * 60000;

    // Raised before looking, so accept can hand this thread tasks through ready; finally lowers it
    // on every exit.
    idle++;
    try {
      while (true) {
        Task task = ready.isEmpty() ? claim(queued()) : ready.poll();
        long left = end - System.currentTimeMillis();

        if (task != null) {
          return task;
        }
        // Threads at or below minThreadNum never time out.
        if (threads > strategy.minThreadNum && left <= 0) {
          threads--;
          return null;
        }
        try {
          // wait releases the monitor for accept. Above the minimum, left is positive here, so the
          // wait is bounded; otherwise it lasts until notify.
          wait(threads > strategy.minThreadNum ? left : 0);
        } catch (InterruptedException e) {
          // keep waiting
        }
      }
    } finally {
      idle--;
    }
  }

  /**
   * Scans types from HIGH to LOW in Priority's declaration order and returns the first task any
   * getTask yields; findFirst stops the scan there, so later types are not polled.
   */
  private Task queued() {
    return taskTypes.values().stream().sorted(Comparator.comparing(FullTaskType::getPriority))
        .map(type -> (Task) type.getTask()).filter(task -> task != null).findFirst().orElse(null);
  }

  /**
   * createdAt feeds the queue-wait time in claim.
   */
  private record Task(Runnable runnable, FullTaskType type, RequestContext requestContext,
      OperationContext operationContext, long createdAt) implements Runnable {

    public void run() {
      long start = System.currentTimeMillis();

      // The worker adopts the submitter's contexts for the run and clears them afterwards, so the
      // next task on this thread does not inherit them.
      RequestContext.set(requestContext);
      OperationContext.set(operationContext);
      try {
        runnable.run();
      } catch (Throwable e) {
        // A throwing task is logged and swallowed, so the worker keeps looping.
        logger.error("Uthreadpools,A task of [{}] failed", type.getName(), e);
      } finally {
        // This runs whether or not the task threw, so executed counts include failures.
        type.removeQueueTag();
        RequestContext.set(null);
        OperationContext.set(null);
        type.incrementExecutedTotalCount();
        type.addExecutedTotalMilliTime(System.currentTimeMillis() - start);
      }
    }
  }
}
