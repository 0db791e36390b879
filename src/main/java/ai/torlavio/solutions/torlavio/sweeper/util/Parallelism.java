package ai.torlavio.solutions.torlavio.sweeper.util;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Worker counts sized to the processors the JVM is offered. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class Parallelism {

  /** The most workers {@link #workersFor} ever gives. */
  private static final int maxWorkers = 4;

  /** Logical processors offered to the JVM, never below one. */
  public static int availableCores() {
    // Guarded so callers can divide by the result without a zero check.
    return Math.max(1, Runtime.getRuntime().availableProcessors());
  }

  /**
   * The default worker budget for this machine.
   *
   * @return worker count for the logical processors offered to the JVM
   */
  public static int defaultWorkers() {
    return workersFor(availableCores());
  }

  /**
   * The worker budget for a machine with the given core count: half the cores, at least
   * one, at most {@value #maxWorkers}.
   *
   * @param cores logical processors offered to the JVM
   * @return worker count for that many cores
   */
  public static int workersFor(final int cores) {
    // Examples: 1 core gives 1, 6 cores give 3, 16 cores give 4.
    return Math.max(1, Math.min(maxWorkers, cores / 2));
  }

  /**
   * Caps a worker count at the cores this machine offers.
   *
   * @param requested worker count asked for
   * @return {@code requested} unchanged when the cores are there, the core count when they are
   *         not, never below one
   */
  public static int clampToCores(final int requested) {
    return clamp(requested, availableCores());
  }

  /**
   * Holds a worker count between one and the given core count.
   *
   * @param requested worker count asked for
   * @param cores     logical processors offered to the JVM
   * @return {@code requested} clamped to at least one worker and at most {@code cores}
   */
  public static int clamp(final int requested, final int cores) {
    // A request of zero or less still gets one worker.
    return Math.max(1, Math.min(requested, cores));
  }
}
