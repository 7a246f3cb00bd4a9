/*
 * NUMBER caps a type at a fixed thread count; RATE caps it at a rounded-up share of maxThreadNum.
 */
package kd.bos.unifiedthreadpool.tasktype;

public enum ThreadLimitedModel {
  NUMBER, RATE
}
