/*
 * Unchecked error for failed pool creation, such as an illegal strategy in validate.
 */
package kd.bos.unifiedthreadpool.exception;

public class ThreadPoolCreateException extends UnifiedThreadPoolException {

  public ThreadPoolCreateException(PoolErrorCode errorCode, String message) {
    super(errorCode, message);
  }
}
