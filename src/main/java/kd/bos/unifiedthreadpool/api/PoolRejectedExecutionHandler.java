/*
 * Callback that receives a rejected task together with the ThreadPoolExecutor it was given to;
 * strategies take one through setRejectedExecutionHandler.
 */
package kd.bos.unifiedthreadpool.api;

import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface PoolRejectedExecutionHandler {

  void rejectedExecution(Runnable r, ThreadPoolExecutor executor);

}
