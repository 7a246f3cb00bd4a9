/*
 * Runtime form of a TaskType that owns the per-type task queue, a cap on active threads and the
 * statistics counters. newTaskTypeFor copies a configured TaskType and turns its limit into either
 * a thread-count cap or a thread rate; convert turns the configured values back into a plain
 * TaskType. Producers call offer, which refuses tasks once the type is stopped or deleted.
 * Consumers call getTask, which polls only while activeThreadCount is below maxThreadNum; that
 * count moves only through increment/decrementActiveThreadCount, so whoever runs a task has to
 * call both to keep the cap accurate.
 */
package kd.bos.unifiedthreadpool.tasktype;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.unifiedthreadpool.queue.VariableLinkedBlockingQueue;

public class FullTaskType extends TaskType {

  /**
   * Once delete sets this, nothing in this class clears it, and offer refuses every later task.
   */
  private volatile AtomicBoolean delFlag = new AtomicBoolean(false);
  private volatile AtomicInteger activeThreadCount = new AtomicInteger(0);
  /**
   * Capacity 1000 holds until setTaskQueueMaxSize resizes the queue.
   */
  private VariableLinkedBlockingQueue<Runnable> taskQueue = new VariableLinkedBlockingQueue<>(1000);
  private volatile AtomicLong executedTotalCount = new AtomicLong(0L);
  private volatile AtomicLong rejectedTotalCount = new AtomicLong(0L);
  private volatile AtomicLong executedTotalMilliTime = new AtomicLong(0L);
  private volatile AtomicLong inQueueTotalMilliTime = new AtomicLong(0L);

  /**
   * This default of 2 stays in force when the limit model is not NUMBER: newTaskTypeFor then sets
   * only maxThreadRate, yet getTask still compares against this field.
   */
  private int maxThreadNum = 2;
  private float maxThreadRate;
  private boolean canRun = true;
  private Priority priority;

  // Marks the current thread as running a task taken from the queue
  private static ThreadLocal<Boolean> fromQueue = new ThreadLocal<Boolean>();
  /**
   * Private so instances come only from build or newTaskTypeFor.
   */
  private FullTaskType() {

  }

  /**
   * An unset tag counts as false, so a thread that never called setQueueTag reads as not running a
   * queued task.
   */
  public boolean isFromQueue() {
    Boolean b = fromQueue.get();

    return b == null ? false : b.booleanValue();
  }

  public void setQueueTag() {
    fromQueue.set(true);
  }

  /**
   * Without this, a reused thread would keep the tag for tasks it later runs directly.
   */
  public void removeQueueTag() {
    fromQueue.remove();
  }

  public boolean isDeleted() {
    return delFlag.get();
  }

  public void delete() {
    delFlag.set(true);
  }

  public int size() {
    return taskQueue.size();
  }

  public int getTaskQueueMaxSize() {
    return taskQueueMaxSize;
  }

  /**
   * Resizes the live queue as well as the recorded limit, so a new limit applies to tasks offered
   * afterwards.
   */
  public FullTaskType setTaskQueueMaxSize(int taskQueueMaxSize) {
    this.taskQueueMaxSize = taskQueueMaxSize;

    taskQueue.setCapacity(taskQueueMaxSize);

    return this;
  }

  public ThreadLimitedModel getLimitType() {
    return threadLimitedModel;
  }

  public FullTaskType setLimitType(ThreadLimitedModel limitType) {
    this.threadLimitedModel = limitType;

    return this;
  }

  public float getMaxThreadRate() {
    return maxThreadRate;
  }

  public FullTaskType setMaxThreadRate(float maxThreadRate) {
    this.maxThreadRate = maxThreadRate;

    return this;
  }

  public int getMaxThreadNum() {
    return maxThreadNum;
  }

  public FullTaskType setMaxThreadNum(int maxThreadNum) {
    this.maxThreadNum = maxThreadNum;

    return this;
  }

  public Priority getPriority() {
    return priority;
  }

  public String getName() {
    return name;
  }

  public FullTaskType setName(String name) {
    this.name = name;

    return this;
  }

  public boolean isCanRun() {
    return canRun;
  }

  public FullTaskType setCanRun(boolean canRun) {
    this.canRun = canRun;

    return this;
  }

  public boolean isImmutable() {
    return immutable;
  }

  public FullTaskType setImmutable(boolean immutable) {
    this.immutable = immutable;

    return this;
  }

  public FullTaskType setPriority(Priority priority) {
    this.priority = priority;

    return this;
  }

  public static FullTaskType build() {
    return new FullTaskType();
  }

  /**
   * The raw limit value is kept as given. With NUMBER it must be an Integer or the cast throws;
   * with any other model its string form is parsed, so 0.5 or "0.5" both give 0.5f and a
   * non-numeric value throws NumberFormatException.
   */
  public static FullTaskType newTaskTypeFor(TaskType taskType) {
    FullTaskType type = build()
            .setName(taskType.getName())
            .setPriority(taskType.getPriority())
            .setTaskQueueMaxSize(taskType.getTaskQueueMaxSize())
            .setLimitType(taskType.getThreadLimitedModel())
            .setImmutable(taskType.isImmutable());
    type.threadLimitedValue = taskType.getThreadLimitedValue();

    if (ThreadLimitedModel.NUMBER == taskType.getThreadLimitedModel()) {
      type.setMaxThreadNum((Integer) taskType.getThreadLimitedValue());
    } else {
      type.setMaxThreadRate(Float.parseFloat(String.valueOf(taskType.getThreadLimitedValue())));
    }

    return type;
  }

  /**
   * Only configured values are carried over; queued tasks, counters and the deleted flag stay
   * behind.
   */
  public static TaskType convert(FullTaskType fullTaskType) {
    TaskType taskType = new TaskType(fullTaskType.getName(),
            fullTaskType.getPriority(),
            fullTaskType.getThreadLimitedModel(),
            fullTaskType.getThreadLimitedValue(),
            fullTaskType.getTaskQueueMaxSize());

    taskType.setCanRun(fullTaskType.isCanRun());

    taskType.setImmutable(fullTaskType.isImmutable());

    return taskType;
  }

  /**
   * A stopped or deleted type returns false without touching the queue; otherwise the result is
   * the queue's own offer result.
   */
  public boolean offer(Runnable runnable) {
    if (!isCanRun() || isDeleted()) {
      return false;
    }

    return taskQueue.offer(runnable);
  }

  public boolean remove(Runnable runnable) {
    return taskQueue.remove(runnable);
  }

  public int drainTo(Collection<Runnable> collection) {
    return taskQueue.drainTo(collection);
  }

  public void incrementExecutedTotalCount() {
    executedTotalCount.incrementAndGet();
  }

  public void incrementRejectedTotalCount() {
    rejectedTotalCount.incrementAndGet();
  }

  public void decrementActiveThreadCount() {
    activeThreadCount.decrementAndGet();
  }
  public void incrementActiveThreadCount() {
    activeThreadCount.incrementAndGet();
  }

  public void addExecutedTotalMilliTime(long milliTime) {
    executedTotalMilliTime.addAndGet(milliTime);
  }

  public void addInQueueTotalMilliTime(long milliTime) {
    inQueueTotalMilliTime.addAndGet(milliTime);
  }

  // Hands out a queued task only while the active threads are below the limit
  public Runnable getTask() {
    // A null result means either the cap is reached or the queue is empty; with maxThreadNum 2 and
    // two active threads, nothing is handed out even while tasks wait.
    if (activeThreadCount.get() < maxThreadNum) {
      return taskQueue.poll();
    }

    return null;
  }

  /**
   * Takes the next task regardless of the active-thread cap.
   */
  public Runnable pollTask() {
    return taskQueue.poll();
  }

  public long getRejectedTotalCount() {
    return rejectedTotalCount.get();
  }

  public long getExecutedTotalCount() {
    return executedTotalCount.get();
  }

  public int getActiveThreadCount() {
    return activeThreadCount.get();
  }
  public int getQueueSize() {
    return taskQueue.size();
  }

  public long getExecuteAvgMilliTime() {
    // Integer division of the running totals: 3 executions totalling 100 ms give 33, and zero
    // executions return 0 instead of dividing by zero.
    return getExecutedTotalCount() == 0 ? 0 : (executedTotalMilliTime.get() / getExecutedTotalCount());
  }

  public long getInQueueAvgMilliTime() {
    // Uses the same zero guard and integer division, but over the accumulated queue-wait time.
    return getExecutedTotalCount() == 0 ? 0 : (inQueueTotalMilliTime.get() / getExecutedTotalCount());
  }
}
