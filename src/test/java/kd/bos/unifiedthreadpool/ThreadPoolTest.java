/*
 * Exercises pools in region test with a handler that records each refused runnable and its
 * executor in refused. Tasks block on gate or hold to keep a thread and a type's slot busy, so
 * later submissions queue or are refused deterministically. ran records the order in which types'
 * tasks ran, and every wait times out after 10 seconds.
 */
package kd.bos.unifiedthreadpool;

import static kd.bos.unifiedthreadpool.tasktype.Priority.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.*;

import kd.bos.context.*;
import kd.bos.unifiedthreadpool.api.*;
import kd.bos.unifiedthreadpool.exception.*;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;
import kd.bos.unifiedthreadpool.tasktype.*;
import org.junit.Test;

public class ThreadPoolTest {
  static {
    System.setProperty("unifiedthreadpool.region.test", "tests");
  }

  // gate::join holds its thread and its place in its type's limit as execute returns
  final CompletableFuture<Object> gate = new CompletableFuture<>().orTimeout(10, TimeUnit.SECONDS);
  final List<Object> refused = new CopyOnWriteArrayList<>();
  final List<String> ran = new CopyOnWriteArrayList<>();
  final Runnable task = () -> { };

  /**
   * Limit 1 thread and queue 1, the shape most tests use.
   */
  static TaskType type(String name, Priority priority) {
    return new TaskType(name, priority, ThreadLimitedModel.NUMBER, 1, 1);
  }

  ThreadPoolStrategy strategy(int maxThreadNum, TaskType... types) {
    return ThreadPoolStrategyFactory.create().setMaxThreadNum(maxThreadNum)
        .register(List.of(types))
        .setRejectedExecutionHandler((r, executor) -> refused.addAll(List.of(r, executor)));
  }

  ThreadExecutorService create(String name, int maxThreadNum, TaskType... types) {
    return ThreadPoolFactory.create("test", name, strategy(maxThreadNum, types));
  }

  static <T> T get(Future<T> future) throws Exception {
    return future.get(10, TimeUnit.SECONDS);
  }

  Future<Boolean> run(ThreadExecutorService pool, String type) {
    return pool.submit(() -> ran.add(type), type, null, null);
  }

  @Test
  public void executeRunsWithCallerContexts() throws Exception {
    ThreadExecutorService pool = create("execute", 1, type("t", LOW));
    RequestContext request = new RequestContext();
    OperationContext operation = new OperationContext();
    CompletableFuture<List<Object>> seen = new CompletableFuture<>();

    pool.execute(() -> seen.complete(List.of(RequestContext.get(), OperationContext.get(),
        Thread.currentThread().getName())), "t", request, operation);
    // Thread names are region-pool-counter, so this pool's first thread is test-execute-1.
    assertEquals(List.of(request, operation, "test-execute-1"), get(seen));
    // A second create under the same region and name is expected to return the first pool,
    // whatever the new strategy says.
    assertSame(pool, create("execute", 2));
  }

  @Test
  public void submitGivesResultOrFailure() throws Exception {
    ThreadExecutorService pool = create("submit", 1, type("t", LOW));

    assertEquals(true, get(run(pool, "t")));
    // The ArithmeticException reaches the caller wrapped in ExecutionException.
    Future<?> failed = pool.submit(() -> 1 / 0, "t", null, null);
    assertTrue(assertThrows(ExecutionException.class, () -> get(failed))
        .getCause() instanceof ArithmeticException);
  }

  @Test
  public void typeLimitQueueAndPriorityOrder() throws Exception {
    // orTimeout makes hold::join throw after 10 seconds, so the b thread ends even if the test
    // stops early.
    CompletableFuture<Object> hold = new CompletableFuture<>().orTimeout(10, TimeUnit.SECONDS);
    ThreadExecutorService pool = create("limit", 2, type("b", LOW), type("h", HIGH),
        new TaskType("a", LOW, ThreadLimitedModel.RATE, "0.2", 1)); // 0.2 of 2 threads is 1

    // This takes a's only slot, so the next a task waits in a's queue of 1 and the one after is
    // refused, leaving a's rejection count at 1.
    pool.execute(gate::join, "a", null, null);
    Future<Boolean> queued = run(pool, "a");
    pool.execute(task, "a", null, null);
    assertSame(task, refused.get(0));
    assertEquals(1, ((ThreadPoolExecutor) refused.get(1)).getFullTaskType("a")
        .getRejectedTotalCount());
    // b takes the second and last pool thread, so h, although free under its own limit, can only
    // queue.
    pool.execute(hold::join, "b", null, null);
    run(pool, "h");
    // The freed a thread takes h before the older queued a task, because queued scans types from
    // HIGH.
    gate.complete(null);
    get(queued);
    assertEquals(List.of("h", "a"), ran);
    hold.complete(null);
  }

  @Test
  public void errorPathsThrow() {
    ThreadExecutorService bare = ThreadPoolFactory.create("test", "bare", strategy(1,
        new TaskType("t", LOW, ThreadLimitedModel.NUMBER, 0, 0)).setRejectedExecutionHandler(null));

    // With limit and queue both 0, no overflow and no handler, the call itself throws.
    assertThrows(RejectedExecutionException.class, () -> bare.execute(task, "t", null, null));
    // An unknown type name fails before any task is built.
    assertThrows(UnifiedThreadPoolException.class, () -> bare.execute(task, "x", null, null));
    // Region nowhere has no property, so creation fails with POOL_UNREGISTERED.
    assertEquals(PoolErrorCode.POOL_UNREGISTERED, assertThrows(ThreadPoolCreateException.class,
        () -> ThreadPoolFactory.create("nowhere", "p", strategy(1))).getErrorCode());
    // An empty region is expected to fail as an illegal argument.
    assertThrows(UnifiedThreadPoolException.class, () -> ThreadPoolFactory.create("", "p", null));
    // maxThreadNum 0 fails validate.
    assertThrows(ThreadPoolCreateException.class, () -> create("bad", 0));
    // Two types named t fail validate's duplicate check.
    assertThrows(ThreadPoolCreateException.class,
        () -> create("bad", 1, type("t", LOW), type("t", HIGH)));
    // On a web node create is expected to return null; the property is cleared afterwards so other
    // tests build real pools.
    System.setProperty("unifiedthreadpool.webnode", "true");
    assertNull(create("web", 1));
    System.clearProperty("unifiedthreadpool.webnode");
  }

  @Test
  public void taskTypesAddedFoundAndRemovedOnRunningPool() throws Exception {
    ThreadExecutorService pool = create("types", 1, type("kept", LOW).setImmutable(true));

    pool.addTaskType(new TaskType("t", LOW, ThreadLimitedModel.NUMBER, 2, 1));
    pool.execute(gate::join, "t", null, null);
    // The only thread is held, so this t task waits in t's queue.
    pool.execute(task, "t", null, null);
    TaskType copy = pool.getTaskType("t");
    assertEquals(2, copy.getThreadLimitedValue());
    // Removal drains that queued task to the handler.
    pool.removeTaskType("t");
    assertSame(task, refused.get(0));
    assertEquals("kept", pool.getAllTaskType().get(0).getName());
    assertThrows(UnifiedThreadPoolException.class, () -> pool.removeTaskType("kept"));
    // putIfAbsent keeps the first kept type, so its priority stays LOW.
    pool.addTaskType(type("kept", HIGH));
    assertEquals(LOW, pool.getTaskType("kept").getPriority());
    // Re-adding t lets the last run find it. Either the held thread, once freed, claims it from
    // t's queue, or that thread has already exited and a new one starts for it.
    pool.addTaskType(copy);
    gate.complete(null);
    get(run(pool, "t"));
  }
}
