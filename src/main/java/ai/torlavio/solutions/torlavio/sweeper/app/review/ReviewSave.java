/*
 * Holds one review save's stop state, which the UI thread and the export share. A save starts
 * stoppable, or finishing for text-based documents. It becomes finishing once its last page is
 * written, or stopping once the user asks. The export polls stopRequested and calls ended when it
 * is done. That call releases the wait in settleBeforeExit while the window closes.
 */
package ai.torlavio.solutions.torlavio.sweeper.app.review;

import ai.torlavio.solutions.torlavio.sweeper.app.ExitWait;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.RunningReviewSave;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

@Slf4j
final class ReviewSave implements ReviewEditorLauncher.ExportControl {

  static final Duration EXIT_WAIT_LIMIT = Duration.ofMinutes(2);

  /**
   * Every change of phase leaves STOPPABLE by compare-and-set, so whichever of stop and
   * pageWritten comes first fixes the phase for good.
   */
  private enum Phase {
    STOPPABLE,
    STOPPING,
    FINISHING
  }

  private final String fileName;
  private final AtomicReference<Phase> phase;
  private final CountDownLatch ended = new CountDownLatch(1);
  private volatile boolean closing;

  private ReviewSave(String fileName, Phase phase) {
    this.fileName = fileName;
    this.phase = new AtomicReference<>(phase);
  }

  static ReviewSave of(String fileName) {
    // A text-based document starts in FINISHING, so its save can never be stopped.
    boolean textBased = DocumentTypes.typeOf(new File(fileName)).isTextBased();
    return new ReviewSave(fileName, textBased ? Phase.FINISHING : Phase.STOPPABLE);
  }

  boolean stoppable() {
    return phase.get() == Phase.STOPPABLE;
  }

  RunningReviewSave state() {
    return phase.get() == Phase.FINISHING
        ? RunningReviewSave.UNSTOPPABLE
        : RunningReviewSave.STOPPABLE;
  }

  boolean pageWritten(int page, int total) {
    // Only the first report of the last page changes the phase. With total 10, page 10 returns
    // true once. Page 9, a total of 0, or a save already stopping all return false.
    return total > 0
        && page >= total
        && phase.compareAndSet(Phase.STOPPABLE, Phase.FINISHING);
  }

  void stop() {
    // A successful switch is the whole request; a save already stopping or finishing is left
    // unchanged.
    if (phase.compareAndSet(Phase.STOPPABLE, Phase.STOPPING)) return;
    if (phase.get() == Phase.FINISHING) {
      log.info(
          "Stopping the review save of {} was asked for once it could no longer be stopped;"
              + " it finishes.",
          fileName);
    }
  }

  boolean settleBeforeExit(Duration limit) {
    // Set before stop, so callbacks that run after closing began see endedByClosing as true.
    closing = true;
    stop();
    log.info(
        "Closing waits for the review save of {} to end ({}).",
        fileName,
        stopRequested() ? "stopping it" : "letting it finish");
    try {
      // Returns true only if ended was called within the limit; a timeout or an interrupt falls
      // through to false.
      if (ended.await(limit.toMillis(), TimeUnit.MILLISECONDS)) return true;
      log.warn(
          "The review save of {} did not end within {} s; closing anyway. The file may be"
              + " in the output folder without its history copy or its record.",
          fileName,
          limit.toSeconds());
    } catch (InterruptedException e) {
      // Restores the interrupt flag that await cleared, so callers further up still see it.
      Thread.currentThread().interrupt();
      log.warn("Waiting for the review save of {} was interrupted; closing anyway.", fileName);
    }
    return false;
  }

  ExitWait exitWait(Duration limit, Runnable givenUp) {
    return () -> {
      // givenUp runs only when the wait did not end in time or was interrupted.
      if (!settleBeforeExit(limit)) givenUp.run();
    };
  }

  boolean endedByClosing() {
    return closing;
  }

  @Override
  public boolean stopRequested() {
    return phase.get() == Phase.STOPPING;
  }

  @Override
  public void ended() {
    ended.countDown();
  }
}
