/*
 * Returns the strategy made by ThreadPoolStrategyImpl.build(), the type ThreadPoolFactory.create
 * casts its strategy argument to.
 */
package kd.bos.unifiedthreadpool.api;

import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ThreadPoolStrategyFactory {

  public static ThreadPoolStrategy create() {
    return ThreadPoolStrategyImpl.build();
  }

}
