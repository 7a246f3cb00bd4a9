/*
 * Describes a task type: its name, its priority for taking queued work, its thread-limit model and
 * value, its queue size, and two flags. Only the flags have setters, and both return this for
 * chaining.
 */
package kd.bos.unifiedthreadpool.tasktype;

/**
 * The limit value is an Integer under NUMBER, else a rate of the pool's maxThreadNum, as "0.5".
 */
public class TaskType {
  protected String name;
  protected Priority priority;
  protected ThreadLimitedModel threadLimitedModel;
  protected Object threadLimitedValue;
  protected int taskQueueMaxSize;
  /**
   * ThreadPoolExecutor.accept starts or hands over no task of a type that cannot run.
   */
  protected boolean canRun = true;
  /**
   * removeTaskType refuses immutable types with TASK_TYPE_IMMUTABLE.
   */
  protected boolean immutable;

  /**
   * Lets subclasses fill the fields themselves.
   */
  protected TaskType() {

  }

  public TaskType(String name, Priority priority, ThreadLimitedModel threadLimitedModel,
      Object threadLimitedValue, int taskQueueMaxSize) {
    this.name = name;
    this.priority = priority;
    this.threadLimitedModel = threadLimitedModel;
    this.threadLimitedValue = threadLimitedValue;
    this.taskQueueMaxSize = taskQueueMaxSize;
  }

  public String getName() {
    return name;
  }

  public Priority getPriority() {
    return priority;
  }

  public ThreadLimitedModel getThreadLimitedModel() {
    return threadLimitedModel;
  }

  public Object getThreadLimitedValue() {
    return threadLimitedValue;
  }

  public int getTaskQueueMaxSize() {
    return taskQueueMaxSize;
  }

  public TaskType setCanRun(boolean canRun) {
    this.canRun = canRun;

    return this;
  }

  public boolean isImmutable() {
    return immutable;
  }

  public TaskType setImmutable(boolean immutable) {
    this.immutable = immutable;

    return this;
  }
}
