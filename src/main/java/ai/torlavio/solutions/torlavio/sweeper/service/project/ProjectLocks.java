package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.extern.slf4j.Slf4j;

// One read/write lock per project id, waited on for a bounded time only.
@Slf4j
public class ProjectLocks {

  public static final Duration LOCK_WAIT = Duration.ofSeconds(2);

  private final ConcurrentHashMap<String, ReentrantReadWriteLock> locks = new ConcurrentHashMap<>();

  // Waits a bounded moment for the lock; false means the caller reports the project as busy. On interrupt
  // the interrupt flag is restored.
  public static boolean tryAcquire(final Lock lock) {
    try {
      // Waits at most 2000 ms; a lock held longer is reported as busy, never waited for.
      return lock.tryLock(LOCK_WAIT.toMillis(), TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      log.warn("Interrupted while waiting for a project lock; the caller will report it as busy.", e);
      // The interrupt is restored before returning false so callers further up can still see it.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  public Lock readLockFor(final String projectId) {
    return lockFor(projectId).readLock();
  }

  public Lock writeLockFor(final String projectId) {
    return lockFor(projectId).writeLock();
  }

  private ReentrantReadWriteLock lockFor(final String projectId) {
    // Entries are created on first use and never removed; calls with the same id always get the
    // same lock.
    return locks.computeIfAbsent(projectId, id -> new ReentrantReadWriteLock());
  }
}
