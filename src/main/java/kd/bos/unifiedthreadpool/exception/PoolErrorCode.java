/*
 * Error codes carried by UnifiedThreadPoolException, so callers can tell failures apart.
 */
package kd.bos.unifiedthreadpool.exception;

public enum PoolErrorCode {
  POOL_UNREGISTERED, ILLEGAL_ARGUMENT, ILLEGAL_STRATEGY, TASK_TYPE_NOT_FOUND, TASK_TYPE_IMMUTABLE
}
