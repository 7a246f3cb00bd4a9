package kd.bos.unifiedthreadpool.tasktype;

// Waiting tasks are taken in this order.
public enum Priority {
  HIGH, NORMAL, LOW
}
