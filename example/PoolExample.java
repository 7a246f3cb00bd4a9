/*
 * Puts one pool of at most four threads through per-type limits, queuing and rejection. Three
 * reports are held on a gate while a query runs. The gate then opens, and the run and refusal
 * counters of both types are printed.
 */
import java.util.concurrent.CompletableFuture;

import kd.bos.unifiedthreadpool.api.*;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;
import kd.bos.unifiedthreadpool.tasktype.*;

public class PoolExample {
  public static void main(String[] args) throws Exception {
    // ConfigReader accepts a region only while a property of this name is set.
    System.setProperty("unifiedthreadpool.region.demo", "the example's region");
    ThreadPoolExecutor[] pools = new ThreadPoolExecutor[1];
    // query uses RATE 0.5 of 4 threads, which rounds up to a limit of 2; report is limited to 1
    // thread with a queue of 1.
    ThreadExecutorService pool = ThreadPoolFactory.create("demo", "example",
        ThreadPoolStrategyFactory.create().setMaxThreadNum(4)
            .register(new TaskType("report", Priority.NORMAL, ThreadLimitedModel.NUMBER, 1, 1))
            .register(new TaskType("query", Priority.HIGH, ThreadLimitedModel.RATE, "0.5", 9))
            .setRejectedExecutionHandler((r, executor) -> {
              System.out.println("refused " + r);
              // The handler receives the ThreadPoolExecutor itself, whose counters are read below,
              // so pools[0] stays null unless some task is refused.
              pools[0] = executor;
            }));
    CompletableFuture<Object> gate = new CompletableFuture<>();

    // One report runs, one waits in the queue of 1, one is refused.
    for (int i = 0; i < 3; i++) {
      pool.execute(gate::join, "report", null, null);
    }
    // The query gets a second thread because its own limit is free and the pool is below 4
    // threads; 6 * 7 prints 42.
    System.out.println("query gave " + pool.submit(() -> 6 * 7, "query", null, null).get());
    gate.complete(null);
    for (String name : new String[] {"report", "query"}) {
      FullTaskType type = pools[0].getFullTaskType(name);
      // get returns as soon as the FutureTask holds its result, before Task.run counts the
      // execution, so even the query's count must be awaited.
      while (type.getExecutedTotalCount() < (name.equals("report") ? 2 : 1)) {
        Thread.onSpinWait();
      }
      System.out.println(name + " executed " + type.getExecutedTotalCount() + ", rejected "
          + type.getRejectedTotalCount());
    }
  }
}
