/*
 * Unchecked exception that carries a PoolErrorCode next to its message, so callers can branch on
 * getErrorCode without parsing text.
 */
package kd.bos.unifiedthreadpool.exception;

public class UnifiedThreadPoolException extends RuntimeException {
  private final PoolErrorCode errorCode;

  public UnifiedThreadPoolException(PoolErrorCode errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public PoolErrorCode getErrorCode() {
    return errorCode;
  }
}
