package kd.bos.unifiedthreadpool.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A FIFO queue whose capacity may change while it is in use: offer refuses when it is full.
 */
public class VariableLinkedBlockingQueue<E> extends LinkedBlockingQueue<E> {
  private volatile int capacity;

  public VariableLinkedBlockingQueue(int capacity) {
    this.capacity = capacity;
  }

  public void setCapacity(int capacity) {
    this.capacity = capacity;
  }

  @Override
  public synchronized boolean offer(E e) {
    return size() < capacity && super.offer(e);
  }
}
