/*
 * Argument checks that log the message at error level, then throw UnifiedThreadPoolException with
 * ILLEGAL_ARGUMENT.
 */
package kd.bos.unifiedthreadpool.utils;

import kd.bos.unifiedthreadpool.exception.PoolErrorCode;
import kd.bos.unifiedthreadpool.exception.UnifiedThreadPoolException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssertWithLog {
  private static Logger logger = LoggerFactory.getLogger(AssertWithLog.class);

  public static void isNotEmptyWithException(String value, String message) {
    // Empty strings are mapped to null, so null and empty values fail the same way.
    isNotNullWithException(value == null || value.isEmpty() ? null : value, message);
  }

  public static void isNotNullWithException(Object value, String message) {
    if (value == null) {
      logger.error(message);
      throw new UnifiedThreadPoolException(PoolErrorCode.ILLEGAL_ARGUMENT, message);
    }
  }
}
