package ai.torlavio.solutions.torlavio.sweeper.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Factories for the executors background work runs on. */
public final class DaemonExecutors {

  private DaemonExecutors() {
  }

  /**
   * A single daemon worker thread.
   *
   * <p>The thread does not keep the process alive and ends after 30 seconds without work.
   *
   * @param name name of the worker's thread
   * @return executor running at most one task at a time, in submission order
   */
  public static Executor create(final String name) {
    // One core and one maximum thread with an unbounded queue: tasks never get rejected and run
    // strictly one at a time.
    final ThreadPoolExecutor executor = new ThreadPoolExecutor(
        1,
        1,
        30,
        TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(),
        runnable -> {
          final Thread thread = new Thread(runnable, name);
          thread.setDaemon(true);
          return thread;
        }
    );
    // Lets even the single core thread end when idle; a new one starts on the next task.
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }
}
